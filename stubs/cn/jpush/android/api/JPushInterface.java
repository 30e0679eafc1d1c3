/*
 * Stand-in for JPush (push notifications), which no registry serves; only what the game calls. It
 * gives the app a registration id kept in its preferences and keeps local notifications pending on
 * the device; it reaches no push server.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import cn.jpush.android.data.JPushLocalNotification;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class JPushInterface {
	private static final String TAG = "JPushInterface";
	private static final String PREFS = "jpush";
	private static final Map<Long, JPushLocalNotification> sPendingNotifications = new LinkedHashMap<Long, JPushLocalNotification>();

	public static void init(Context context) {
		String registrationId = keptId(context, "registration_id");
		Log.d(TAG, "init: registrationId=" + registrationId);
	}

	public static String getRegistrationID(Context context) {
		return prefs(context).getString("registration_id", "");
	}

	public static String getUdid(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return androidId != null ? androidId : keptId(context, "udid");
	}

	/**
	 * Only logs; JPush uses these calls for its usage statistics.
	 */
	public static void onPause(Context context) {
		Log.d(TAG, "onPause");
	}

	public static void onResume(Context context) {
		Log.d(TAG, "onResume");
	}

	/**
	 * Only stores and logs the notification; nothing here ever shows it, unlike JPush, which posts
	 * it at its broadcast time.
	 */
	public static synchronized void addLocalNotification(Context context, JPushLocalNotification notification) {
		sPendingNotifications.put(notification.getNotificationId(), notification);
		Log.d(TAG, "addLocalNotification: " + notification);
	}

	public static synchronized void removeLocalNotification(Context context, long notificationId) {
		sPendingNotifications.remove(notificationId);
		Log.d(TAG, "removeLocalNotification: id=" + notificationId);
	}

	public static synchronized void clearLocalNotifications(Context context) {
		sPendingNotifications.clear();
		Log.d(TAG, "clearLocalNotifications");
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** The id kept under this key, made at random the first time. */
	private static String keptId(Context context, String key) {
		SharedPreferences prefs = prefs(context);
		String id = prefs.getString(key, null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(key, id).commit();
		}
		return id;
	}
}
