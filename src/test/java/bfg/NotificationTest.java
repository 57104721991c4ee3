/*
 * Checks push registration and delivery through C2DM broadcasts, local notifications through
 * AlarmManager, and the GameAnalytics event queue. send broadcasts to the application and drains
 * the main looper, so receivers have run when it returns. Results are read from ShadowAMTRoot or
 * from Robolectric's alarm and notification shadows. Notification text goes to the engine API as
 * UTF-32LE bytes built by u32.
 */
package bfg;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.evriren.AMTRoot;
import com.gameanalytics.android.GameAnalytics;
import com.torlera.bfg.BFGActivity;

import host.ShadowAMTRoot;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.Charset;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class NotificationTest extends GameTest
{
	static final String C2DM = "com.google.android.c2dm.intent.";

	static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	static void send(Intent i)
	{
		app().sendBroadcast(i);
		idle();
	}

	static byte[] u32(String s)
	{
		// Four bytes per character, so "Wake" is 16 bytes.
		return s.getBytes(Charset.forName("UTF-32LE"));
	}

	static ShadowNotificationManager notifications()
	{
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void registerSendsTheSenderAndRepliesReachTheEngine()
	{
		launch();
		// idle lets the main looper start the request before the service intent is looked for.
		inGame(() -> AMTRoot.registerForPushNotification(42));
		idle();
		Intent service = shadowOf(app()).getNextStartedService();
		assertEquals(C2DM + "REGISTER", service.getAction());
		assertEquals("YOUR_GCM_SENDER_ID", service.getStringExtra("sender"));
		assertTrue(shadowOf((PendingIntent) service.getParcelableExtra("app")).isBroadcastIntent());
		send(new Intent(C2DM + "REGISTRATION").putExtra("registration_id", "reg1"));
		// A registration id is reported as success with the id and callback 42, and saved as
		// registrationKey in c2dmPref.
		assertArrayEquals(new Object[] {true, "reg1", 42}, ShadowAMTRoot.await("onRegisterPushNotification"));
		assertEquals("reg1", app().getSharedPreferences("c2dmPref", 0).getString("registrationKey", null));
		inGame(() -> AMTRoot.registerForPushNotification(43));
		idle();
		send(new Intent(C2DM + "REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		// An error reply reports false with the error text, to the newer callback 43.
		assertArrayEquals(new Object[] {false, "SERVICE_NOT_AVAILABLE", 43}, ShadowAMTRoot.await("onRegisterPushNotification", 2).get(1));
		send(new Intent(C2DM + "REGISTRATION").putExtra("unregistered", "com.torlera.bfg"));
		inGame(() -> {});
		// An "unregistered" reply reaches the engine with nothing and leaves the saved key as it
		// was.
		assertEquals(2, ShadowAMTRoot.find("onRegisterPushNotification").size());
		assertEquals("reg1", app().getSharedPreferences("c2dmPref", 0).getString("registrationKey", null));
	}

	@Test
	public void pushGoesToTheGameWhileActiveElseToANotification()
	{
		launch();
		send(new Intent(C2DM + "RECEIVE").putExtra("alert", "hi"));
		assertArrayEquals(new Object[] {"hi"}, ShadowAMTRoot.await("onReceivePushNotification"));
		controller.pause().stop();
		send(new Intent(C2DM + "RECEIVE").putExtra("from", "YOUR_GCM_SENDER_ID"));
		assertEquals(0, notifications().size());
		send(new Intent(C2DM + "RECEIVE").putExtra("alert", "hey"));
		Notification n = notifications().getNotification(0);
		assertEquals("BFG", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("hey", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// With the game stopped, the alert becomes a notification titled BFG that opens
		// BFGActivity; the count below shows it is not passed to the engine.
		assertEquals(BFGActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		inGame(() -> {});
		assertEquals(1, ShadowAMTRoot.find("onReceivePushNotification").size());
	}

	@Test
	public void localNotificationsSetOneAlarmPerTag()
	{
		launch();
		AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		long now = System.currentTimeMillis();
		// Arguments are the text as UTF-32LE, a null second text, a delay in seconds, then the
		// tag; true means the alarm was set.
		assertTrue(AMTRoot.scheduleLocalNotification(u32("a"), null, 60, 1, false, false));
		AMTRoot.scheduleLocalNotification(u32("b"), null, 30, 2, false, false);
		AMTRoot.scheduleLocalNotification(u32("c"), null, 120, 1, false, false);
		// Tag 1 again replaces the first alarm, leaving b in 30 s and c in 120 s.
		assertEquals(2, shadowOf(am).getScheduledAlarms().size());
		assertEquals(now + 30000, shadowOf(am).peekNextScheduledAlarm().triggerAtTime, 5000);
		AMTRoot.cancelLocalNotification(2);
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());
		// What remains is c: a one-off RTC_WAKEUP alarm whose intent carries the text decoded back
		// to "c".
		ScheduledAlarm a = shadowOf(am).peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, a.type);
		assertEquals(0, a.interval);
		assertEquals(now + 120000, a.triggerAtTime, 5000);
		assertEquals("c", shadowOf(a.operation).getSavedIntent().getStringExtra("message"));
		AMTRoot.scheduleLocalNotification(u32("d"), null, 10, 3, false, false);
		AMTRoot.cancelAllLocalNotifications();
		assertEquals(0, shadowOf(am).getScheduledAlarms().size());
		controller.pause().stop().destroy();
		inGame(() -> {});
		idle();
		// Once the activity is destroyed and the game thread has drained, scheduling returns false
		// and sets nothing.
		assertFalse(AMTRoot.scheduleLocalNotification(u32("e"), null, 10, 4, false, false));
		assertEquals(0, shadowOf(am).getScheduledAlarms().size());
	}

	@Test
	public void firedAlarmGoesToTheGameOrToANotificationThatCarriesTheTag() throws Exception
	{
		launch();
		AMTRoot.scheduleLocalNotification(u32("Wake"), null, 60, 7, true, false);
		PendingIntent alarm = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation;
		alarm.send();
		idle();
		// While the game is active, a fired alarm goes straight to the engine with tag 7.
		assertArrayEquals(new Object[] {7}, ShadowAMTRoot.await("onReceiveLocalNotification"));
		controller.pause().stop();
		alarm.send();
		idle();
		Notification n = notifications().getNotification(0);
		// With the game stopped, it becomes a notification with lights and sound and the text as
		// body, plus a toast of the same text.
		assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND, n.defaults);
		assertEquals("Wake", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Wake", ShadowToast.getTextOfLatestToast());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		// Opening its intent on the running activity delivers tag 7 again.
		controller.newIntent(open);
		assertEquals(7, ShadowAMTRoot.await("onReceiveLocalNotification", 2).get(1)[0]);
		ShadowAMTRoot.reset();
		launch(BFGActivity.class, open);
		String s;
		// calls is read under its own lock, since the game thread may be adding to it.
		synchronized (ShadowAMTRoot.calls) {
			s = ShadowAMTRoot.calls.toString();
		}
		int i = s.indexOf("onReceiveLocalNotification(7)");
		// On a fresh launch from that intent, the tag must reach the engine before onActivate,
		// though not as the very first call.
		assertTrue(s, i > 0 && i < s.indexOf("onActivate"));

		controller.pause().stop().destroy();
		ShadowAMTRoot.await("shutdown");
		idle();
		// After shutdown the fired alarm still posts a new notification titled BFG, whose intent
		// opens BFGActivity with the tag under localNotificationTag.
		alarm.send();
		idle();
		Notification after = notifications().getNotification(0);
		assertNotSame(n, after);
		assertEquals("BFG", after.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		open = shadowOf(after.contentIntent).getSavedIntent();
		assertEquals(BFGActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(7, open.getIntExtra("localNotificationTag", 0));
	}

	@Test
	public void analyticsQueuesEventsOnceInitialisedWithSessionsAndArea()
	{
		launch();
		AMTRoot.gameAnalyticsSetArea("menu");
		AMTRoot.gameAnalyticsLogEvent("early");
		AMTRoot.gameAnalyticsLogEventError("early");
		// Events logged before gameAnalyticsSetUserID are dropped, not queued.
		assertEquals(0, GameAnalytics.events.size());
		AMTRoot.gameAnalyticsSetUserID("u1", "b1", "1.0");
		AMTRoot.gameAnalyticsLogEvent("start");
		AMTRoot.gameAnalyticsSetArea("shop");
		AMTRoot.gameAnalyticsLogEventInt("lvl", 3);
		AMTRoot.gameAnalyticsLogEventFloat("t", 1.5f);
		AMTRoot.gameAnalyticsLogEventBusiness("gold", "sword", 10);
		AMTRoot.gameAnalyticsLogEventError("oops");
		controller.pause();
		AMTRoot.gameAnalyticsLogEvent("away");
		controller.resume();
		// The pause and resume started session 2; setting user u2 then starts session 3.
		assertEquals(2, GameAnalytics.session);
		AMTRoot.gameAnalyticsSetUserID("u2", "b1", "1.0");
		AMTRoot.gameAnalyticsLogEvent("back");
		StringBuilder s = new StringBuilder();
		for (GameAnalytics.Event e : GameAnalytics.events)
			s.append(e.kind).append(e.fields).append(e.user).append(e.session).append('\n');
		// Each line runs kind, fields, user and session together, so "u11" is user u1 in session
		// 1. The area set before the user id is lost, "away" logged while paused carries session
		// 0, and errors get the second field "error".
		assertEquals("design[start, 0.0, , 0.0, 0.0, 0.0]u11\n"
				+ "design[lvl, 3.0, shop, 0.0, 0.0, 0.0]u11\n"
				+ "design[t, 1.5, shop, 0.0, 0.0, 0.0]u11\n"
				+ "business[gold, sword, 10, shop, 0.0, 0.0, 0.0]u11\n"
				+ "error[oops, error]u11\n"
				+ "design[away, 0.0, shop, 0.0, 0.0, 0.0]u10\n"
				+ "design[back, 0.0, shop, 0.0, 0.0, 0.0]u23\n", s.toString());
	}
}
