// Stand-in for the AdColony Android SDK (not served by any registry): only what AdCenter calls.
// No ads are fetched: a zone has an ad only once configured and given one by a test's call.
package com.jirbo.adcolony;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AdColony {
	static Set<String> msZones = new HashSet<String>();
	static Map<String, Boolean> msFills = new HashMap<String, Boolean>(); // zone -> watched to the end
	static List<AdColonyV4VCListener> msV4VCListeners = new ArrayList<AdColonyV4VCListener>();
	
	public static void configure(Activity activity, String options, String appId, String... zones) {
		for (String zone : zones)
			msZones.add(zone);
	}
	
	public static void addV4VCListener(AdColonyV4VCListener listener) {
		msV4VCListeners.add(listener);
	}
	
	/** Test control: gives the zone one ad, watched to the end. */
	public static void giveAd(String zone) {
		giveAd(zone, true);
	}
	
	/** Test control: gives the zone one ad; watchedToEnd=false makes a rewarded ad fail. */
	public static void giveAd(String zone, boolean watchedToEnd) {
		msFills.put(zone, watchedToEnd);
	}
	
	public static void reset() {
		msZones.clear();
		msFills.clear();
		msV4VCListeners.clear();
	}
	
	static boolean isReady(String zone) {
		return msZones.contains(zone) && msFills.containsKey(zone);
	}
	
	/** Uses up the zone's ad: its watched-to-the-end flag, or null when none was ready. */
	static Boolean take(String zone) {
		return isReady(zone) ? msFills.remove(zone) : null;
	}
}
