/*
 * Schedules, cancels and delivers tagged local notifications through AlarmManager. schedule builds
 * a broadcast Intent aimed at this receiver, with the tag as its action string, so each tag gets
 * its own PendingIntent. cancel rebuilds that same Intent to find and cancel the alarm. A static
 * list records the tags scheduled in this process so cancelAll can walk them. When an alarm fires,
 * onReceive either hands the tag to the game thread, if the activity is active, or posts a system
 * notification and a toast.
 */
package com.evriren;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

public class LocalNotification extends BroadcastReceiver
{
 	/**
 	 * Tags scheduled and not yet cancelled in this process, kept without duplicates. The list
 	 * lives only in memory, so it starts empty after a process restart even though alarms set
 	 * earlier remain with AlarmManager.
 	 */
 	private static ArrayList <Integer> msRegisteredNotifications = new ArrayList <Integer> ();

	public static boolean schedule (String message, int seconds, int tag, boolean sound, boolean vibro) 
	{
		boolean ret = false;
		
		AMTActivity act = AMTActivity.get();
		if (act != null)
		{
			Context context = act.getApplicationContext();
	        
			Intent intent = new Intent(context, LocalNotification.class); 
			// Intent matching ignores extras, so the tag is used as the action to keep each tag's
			// PendingIntent distinct (tag 7 gives action "7"). Without it, every schedule would
			// replace the single previous alarm.
			intent.setAction("" + tag); 
		    intent.putExtra("tag", tag);
		    intent.putExtra("message", message);
		    intent.putExtra("withSound", sound);
		    intent.putExtra("withVibrate", vibro);
		    
		    // FLAG_UPDATE_CURRENT lets a repeated schedule for the same tag reuse its
		    // PendingIntent and overwrite the message and sound/vibrate extras with the new
		    // values.
		    PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	            Calendar cal = Calendar.getInstance();
	            // The fire time is wall-clock now plus the given seconds; for example, seconds =
	            // 60 fires one minute later. RTC_WAKEUP wakes the device if it is asleep.
	            cal.add(Calendar.SECOND, seconds);
	            
	            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE); 
	            alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pending);
	            
	            if (msRegisteredNotifications.indexOf(tag) < 0) msRegisteredNotifications.add(tag);
		    
		    // false is returned only when no activity exists, and in that case nothing is
		    // scheduled.
		    ret = true;
		}
		
		return ret;
	}

	 public static void cancel(int tag)
	 {
		AMTActivity act = AMTActivity.get();
		if (act != null)
		{
	    	// The cast selects remove(Object) instead of remove(int index); without it, tag 3
	    	// would remove the fourth list entry rather than the value 3.
	    	msRegisteredNotifications.remove((Integer) tag);
	    	
			Context context = act.getApplicationContext();
			Intent intent = new Intent(context, LocalNotification.class);
			// This must match the Intent built in schedule (same component and action) so that
			// getBroadcast yields the PendingIntent AlarmManager holds.
			intent.setAction("" + tag);
			PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			
			try
			{
				alarmManager.cancel(pending);
			}
			catch (Exception e)
			{
		    	AMTActivity.log("LocalNotificationReceiver", "Cancel fail, error was occured: " + e.getMessage());
		    	e.printStackTrace();
			}
		}
	}
	 
	public static void cancelAll()
	{
		int numNotifications = msRegisteredNotifications.size();
		// Each cancel call removes the head tag only while an activity exists. With no activity
		// the list never shrinks, and the loop, bounded by the starting size, makes that many
		// no-op calls; clear() then empties the list.
		while (numNotifications-- > 0)
		{
			if (msRegisteredNotifications.isEmpty()) break;
			
			int tag = msRegisteredNotifications.get(0);
			cancel(tag);
		}
		
		msRegisteredNotifications.clear();
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
	    try
	    {
	    	int tag = intent.getExtras().getInt("tag");
	    	final String message = intent.getExtras().getString("message");
	    	boolean withSound = intent.getExtras().getBoolean("withSound");
	    	boolean withVibrate = intent.getExtras().getBoolean("withVibrate");
	    	
	    	// Before any branch runs, the tag, message and sound/vibrate flags are read from the
	    	// extras that schedule wrote.
	    	AMTActivity  act = AMTActivity.get();
		    	// While the app is active, the tag goes straight to the game thread and no system
		    	// notification is shown. Otherwise, also when the process was killed and no
		    	// activity exists, the notification is shown.
		    	if (act != null && act.isActive())
		    	{
		    		act.runInGameThread(new Runnable()
			    	{
						@Override
						public void run()
						{
							AMTRoot.onReceiveLocalNotification(tag);
						}
			    	});
		    	}
				else
				{
					PackageManager pm = context.getPackageManager();
					// With a live activity, its app class is launched; otherwise the package's
					// launch intent is used.
					Intent notificationIntent = act != null ? new Intent(context, act.getAppClass()) : pm.getLaunchIntentForPackage(context.getPackageName());
		
					notificationIntent.setAction(Intent.ACTION_MAIN);
					notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		
					// CLEAR_TOP with SINGLE_TOP reuses a running top instance, which then receives
					// the Intent through onNewIntent, carrying the tag in "localNotificationTag".
					notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					notificationIntent.putExtra("localNotificationTag", tag);
					 
					// Request code 0 with FLAG_UPDATE_CURRENT makes all notifications share one
					// content PendingIntent, so its tag extra is the one from the latest
					// notification.
					PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					
					int flags = Notification.DEFAULT_LIGHTS;
					if (withSound) flags |= Notification.DEFAULT_SOUND;
					if (withVibrate) flags |= Notification.DEFAULT_VIBRATE;
 
					Notification notification =
						 new Notification.Builder(context)
			        	    .setContentTitle(act != null ? act.getAppName() : pm.getApplicationLabel(context.getApplicationInfo()))
			        	    .setContentText(message)
			        	    .setSmallIcon(act != null ? act.getRValue("drawable.status_icon") : context.getResources().getIdentifier("status_icon", "drawable", context.getPackageName()))
			        	    .setContentIntent(contentIntent)
			        	    .setAutoCancel(true)
			        	    .setWhen(System.currentTimeMillis())
			        	    .setDefaults(flags)
			        	    .getNotification();
			        	     
					NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			    	// The fixed id means each new notification replaces the one currently in the
			    	// shade.
			    	int defaultNotificationId = 0;
			    	notificationManager.notify(defaultNotificationId, notification);
			    	
			    	Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				}
	    }
	    catch (Exception e)
	    {
	    	// Failures while reading extras or building the notification are logged and swallowed
	    	// here, so the broadcast still returns normally.
	    	AMTActivity.log("LocalNotificationReceiver", "Error was occured: " + e.getMessage());
	    	e.printStackTrace();
	    }
	}
}
