/*
 * Handles the C2DM push protocol: register and unregister send service intents, and this receiver
 * gets the registration results and incoming messages. A registration id is stored in private
 * preferences and reported once, on the game thread, to the native callback given to register. A
 * message with 'alert' text goes straight to the game while the activity is active; otherwise it
 * becomes a status-bar notification that reopens the app.
 */
package com.evriren;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Receives push notification events from the Android C2DM Service
 */
public class C2DMReceiver extends BroadcastReceiver {
	private static String KEY = "c2dmPref";
	private static String REGISTRATION_KEY = "registrationKey";
	/**
	 * Static, so the callback given to register is still there when a receiver instance handles
	 * the result; it is reset to 0 after one report.
	 */
	private static int msCompleteCallbackAddress = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
        // Only the registration and receive actions are handled; other intents are ignored.
        if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
            handleRegistration(context, intent);
        } else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
            handleMessage(context, intent);
        }
	}

	public void handleRegistration(Context context, Intent intent) {
		String registration = intent.getStringExtra("registration_id");

		// Registration failed
		if (intent.getStringExtra("error") != null) {
			final String error = intent.getStringExtra("error");
			
			// Error names are logged only when debug is on; the raw error string goes to the game
			// either way.
			if (AMTActivity.isDebug()) {
				AMTActivity.log("c2dm", "registration failed");
				if ("SERVICE_NOT_AVAILABLE".equals(error))
					AMTActivity.log("c2dm", "SERVICE_NOT_AVAILABLE");
				else if ("ACCOUNT_MISSING".equals(error))
					AMTActivity.log("c2dm", "ACCOUNT_MISSING");
				else if ("AUTHENTICATION_FAILED".equals(error))
					AMTActivity.log("c2dm", "AUTHENTICATION_FAILED");
				else if ("TOO_MANY_REGISTRATIONS".equals(error))
					AMTActivity.log("c2dm", "TOO_MANY_REGISTRATIONS");
				else if ("INVALID_SENDER".equals(error))
					AMTActivity.log("c2dm", "INVALID_SENDER");
				else if ("PHONE_REGISTRATION_ERROR".equals(error))
					AMTActivity.log("c2dm", "PHONE_REGISTRATION_ERROR");
			}
			
			// With no activity the callback address is kept, since it is cleared only inside this
			// branch.
			final AMTActivity mainActivity = AMTActivity.get();
			if (mainActivity != null) {
				final int completeAddress = msCompleteCallbackAddress;
				msCompleteCallbackAddress = 0;
				
				mainActivity.runInGameThread(new Runnable() {
					public void run() {
						AMTRoot.onRegisterPushNotification(false, error, completeAddress);
					}
				});
			}
		}
		// Unregistration done
		else if (intent.getStringExtra("unregistered") != null) {
			// Unregistration is only logged; no callback is made.
			AMTActivity.log("c2dm", "unregistered");
		}
		// Registration succeded
		else if (registration != null) {
			AMTActivity.log("c2dm", registration);

			// The id is saved before it is reported; commit writes synchronously, and its result
			// is not checked.
			SharedPreferences.Editor editor = context.getSharedPreferences(
					KEY, Context.MODE_PRIVATE).edit();
			editor.putString(REGISTRATION_KEY, registration);
			editor.commit();
			
			final AMTActivity mainActivity = AMTActivity.get();
			if (mainActivity != null) {
				final int completeAddress = msCompleteCallbackAddress;
				msCompleteCallbackAddress = 0;
				
				mainActivity.runInGameThread(new Runnable() {
					public void run() {
						AMTRoot.onRegisterPushNotification(true, registration, completeAddress);
					}
				});
			}
		}		
	}

	public void handleMessage(Context context, Intent intent) {
		final AMTActivity mainActivity = AMTActivity.get();
		// Messages that arrive while no activity exists are dropped, with no notification either.
		if (mainActivity == null)
			return;
		
		// Message received
		if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			Bundle extras = intent.getExtras();
			final String message = extras.getString("alert");
			if (message != null) {
				AMTActivity.log("c2dm", "!!!!!handleMessage: message is " + message);
				
				if (mainActivity.isActive()) {
					mainActivity.runInGameThread(new Runnable() {
						public void run() {
							AMTRoot.onReceivePushNotification(message);
						}
					});
				}
				else {
					// The launcher action and category, together with CLEAR_TOP and SINGLE_TOP,
					// bring an existing activity instance forward instead of stacking a new one.
					Intent notificationIntent = new Intent(context, mainActivity.getAppClass());
					notificationIntent.setAction(Intent.ACTION_MAIN);
					notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
					
					Notification notification;
					Notification.Builder n = new Notification.Builder(context)
					.setContentTitle(mainActivity.getAppName())
					.setContentText(message)
			        .setSmallIcon(mainActivity.getRValue("drawable.status_icon"))
			        .setContentIntent(contentIntent)
			        .setAutoCancel(true)
			        .setDefaults(Notification.DEFAULT_LIGHTS);
					notification = n.getNotification();
					
					NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					// The fixed id 0 makes each notification replace the previous one.
					notificationManager.notify(0, notification);
				}
			}
			else {
				AMTActivity.log("c2dm", "handleMessage: null message");
			}
		}
	}

	public static void register(Context context, int completeCallback) {
		// Stored before the request so that the receiver can find it when the result broadcast
		// arrives.
		msCompleteCallbackAddress = completeCallback;
		
		String senderId = "pushsender@mail.example";
		
		AMTActivity mainActivity = AMTActivity.get();
		// When an activity exists, its sender id replaces the built-in default.
		if (mainActivity != null)
			senderId = mainActivity.getGCMSenderID();

		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		// The 'app' extra is a PendingIntent that the service uses to identify the calling
		// package.
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0,
				new Intent(), 0));
		intent.putExtra("sender", senderId);
		context.startService(intent);
	}

	public static void unregister(Context context) {
		Intent intent = new Intent(
				"com.google.android.c2dm.intent.UNREGISTER");
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0,
				new Intent(), 0));
		context.startService(intent);
	}
}
