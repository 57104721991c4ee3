// Stand-in for the GameAnalytics Android SDK 1.x (not served by any registry): only what
// AnalyticsCenter calls. Nothing is sent: events are queued in the events list for tests to read.
package com.gameanalytics.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GameAnalytics {
	public static final String ERROR_SEVERITY = "error";
	
	public static class Event {
		public final String kind; // "design", "business" or "error"
		public final List<Object> fields; // the arguments, in call order
		public final String user;
		public final int session; // 0 when no session was started
		
		Event(String kind, Object... fields) {
			this.kind = kind;
			this.fields = Arrays.asList(fields);
			this.user = userId;
			this.session = GameAnalytics.session;
		}
	}
	
	/** What tests read. */
	public static List<Event> events = new ArrayList<Event>();
	public static String userId = null;
	/** The number of the started session (1, 2, ... counting since reset), or 0 when none is started. */
	public static int session = 0;
	static int msSessionCount = 0;
	static boolean msInitialised = false;
	
	public static void initialise(Context context, String secret, String game) {
		msInitialised = true;
	}
	
	public static boolean isInitialised() {
		return msInitialised;
	}
	
	/** Starts a new session unless one is already started. */
	public static void startSession(Context context) {
		if (session == 0)
			session = ++msSessionCount;
	}
	
	public static void stopSession() {
		session = 0;
	}
	
	public static boolean isSessionStarted() {
		return session != 0;
	}
	
	public static void setUserId(String id) {
		userId = id;
	}
	
	public static void newDesignEvent(String eventId, float value, String area, float x, float y, float z) {
		events.add(new Event("design", eventId, value, area, x, y, z));
	}
	
	public static void newBusinessEvent(String eventId, String currency, int amount, String area, float x, float y, float z) {
		events.add(new Event("business", eventId, currency, amount, area, x, y, z));
	}
	
	public static void newErrorEvent(String message, String severity) {
		events.add(new Event("error", message, severity));
	}
	
	public static void reset() {
		events.clear();
		userId = null;
		session = 0;
		msSessionCount = 0;
		msInitialised = false;
	}
}
