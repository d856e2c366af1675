/*
 * Builds a local notification from setter calls and schedules or cancels its broadcast through
 * AlarmManager. The setters only fill fields. Submit then queues UI-thread work that packs those
 * fields as JSON onto an intent addressed to the push receiver. The notification id goes into the
 * intent's data URI, which is part of intent matching. That gives each id its own pending alarm,
 * and Cancel can find it by rebuilding the same intent.
 */
package com.galvarex;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class MabLocalPushNotification {
	private static final String NOTIFICATION_DATA_URI = "galvarex://notify?notificationId=";
	
	long time = 0;
	int badge_number = 0;
	String title = null;
	String message = null;
	String sound_path = null;
	
	int notificationId = 0;

	public void SetTime(long delay_millis) {
		// Stores an absolute wall-clock time, so a delay of 60000 schedules one minute after this
		// call.
		time = delay_millis + Calendar.getInstance().getTimeInMillis();
	}

	public void SetBadgeNumber(int number) {
		badge_number = number;
	}

	public void SetSoundPath(String sound) {
		sound_path = sound;
	}

	public void SetContent(String title, String message, int id) {
		this.title = title;
		this.message = message;
		notificationId = id;
	}
	
	public void SetIdentifier(int id) {
		notificationId = id;
	}

	public void Submit() {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				// The fields are read when this runs on the UI thread, not when Submit is called.
				try {
					Context context = MabActivity.getInstance().getApplication().getApplicationContext();

					final Intent intent = new Intent(context, MabPushNotificationReceiver.class);
					Uri uri = Uri.parse(NOTIFICATION_DATA_URI + notificationId);
					intent.setData(uri);

					JSONObject jsonObjectMessage = new JSONObject();
					jsonObjectMessage.put("title", title);
					jsonObjectMessage.put("message", message);
					jsonObjectMessage.put("notification_id", notificationId);
					jsonObjectMessage.put("badge_number", badge_number);
					// The sound key is added only for a non-empty path.
					if(sound_path != null && !sound_path.isEmpty()) {
						jsonObjectMessage.put("sound", sound_path);
					}

					intent.putExtra("msg", jsonObjectMessage.toString());
					intent.putExtra("local_notification", true);

					// A submission again under the same id carries its new content.
					PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
					// RTC uses wall-clock time and does not wake a sleeping device.
					am.set(AlarmManager.RTC, time, pi);
		
					MabLog.msg("Creating alarm notification, title: " + title + ", message: " + message + ", time: " + Long.toString(time) + ", Id:" + notificationId);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					// ignored
				}
			}
		};

		MabActivity.getInstance().runOnUiThread(r);
	}

	public void Cancel() {
		Cancel(notificationId);
	}
	
	public static void Cancel(final int id)
	{
		Runnable r = new Runnable() {
			@Override
			public void run() {
				Context context = MabActivity.getInstance().getApplication().getApplicationContext();

				final Intent intent = new Intent(context, MabPushNotificationReceiver.class);
				Uri uri = Uri.parse(NOTIFICATION_DATA_URI + id);
				intent.setData(uri);

				// Extras are not part of matching, so an intent with the same receiver, data URI
				// and request code finds the alarm that Submit set.
				PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
				if (pi != null)
				{
					AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
					am.cancel(pi);
					MabLog.msg("Cancelled Notification: " + id);
				}
			}
		};

		MabActivity.getInstance().runOnUiThread(r);
	}
}
