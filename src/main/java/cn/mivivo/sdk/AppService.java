/*
 * Keeps one local notification pending, built from a schedule file. init_push_config parses
 * notification entries into JSON, caculateNextNotificationTime turns each entry's schedule into
 * its next time in milliseconds, and setAlarm registers the earliest one with JPush. setAlarm also
 * sets a wake-up alarm just after that time. The alarm's broadcast reaches AppBroadcastReceiver,
 * which starts this service again. Both onCreate and onStartCommand call setAlarm, so each firing
 * schedules the next notification.
 */
package cn.mivivo.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.util.Xml;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.data.JPushLocalNotification;

import java.io.InputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class AppService extends Service {
	public static final String RELOAD_LOCAL_PUSH_ACTION = "cn.mivivo.sdk.action.RELOAD_LOCAL_PUSH_ACTION";
	public static final String STR_TICKER_TEXT = "ticker_text";
	public static final String STR_CONTENT_TITLE = "content_title";
	public static final String STR_CONTENT_TEXT = "content_text";
	public static final String STR_SCHEDULE = "schedule";
	private static final String TAG = "sgf_sdk";
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		Log.d(TAG, "onCreate");
		setAlarm();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG,"onStartCommand");
		
		setAlarm();
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private void setAlarm() {
		// Null when the file is missing or fails to parse; then nothing is cleared or scheduled.
		JSONArray configDatas = init_push_config();
		if(configDatas != null) {
			long when = -1;
			int index = -1;
			try {
				// Clears every pending local notification first, so after a successful run only
				// the one added below is pending.
				JPushInterface.clearLocalNotifications(this);
				
				for(int i = 0; i < configDatas.length(); i ++ ) {
					JSONObject config = configDatas.getJSONObject(i);
					long t = caculateNextNotificationTime(config);
					// Keeps the earliest valid time and skips entries that return -1, and the
					// strict < keeps the lower index on ties. With entries at 16:45 and 16:40
					// today, index 1 and 16:40 win.
					if(t != -1 && (when == -1 || t < when)) {
						when = t;
						index = i;
					}
				}
				
				if(index == -1) {
					Log.d(TAG,"no configuration found");
				}else {
					JSONObject config = configDatas.getJSONObject(index);
					JPushInterface.removeLocalNotification(this, config.getInt("id"));
					JPushLocalNotification ln = new JPushLocalNotification();
					ln.setNotificationId(config.getInt("id"));
					ln.setBuilderId(0);
					ln.setTitle(config.optString(STR_CONTENT_TITLE));
					ln.setContent(config.optString(STR_CONTENT_TEXT));
					ln.setBroadcastTime(when);
					JPushInterface.addLocalNotification(this, ln);
					
					Log.d(TAG,"set alarm at " + when + ", ticker_text=" + config.optString(STR_TICKER_TEXT));
					
					Intent intent = new Intent(this, AppBroadcastReceiver.class);
					AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
					intent.setAction(RELOAD_LOCAL_PUSH_ACTION);
					// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on
					// each run, so this set replaces the previous alarm instead of adding another.
					PendingIntent sender = PendingIntent.getBroadcast(
							this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					// Fires 5000 ms after the notification time, so the reload runs once that time
					// has passed and picks the next one.
					alarm.set(AlarmManager.RTC_WAKEUP, when + 5000, sender);
				}
		
			}catch(Exception ex) {
			}
		}
	}
	
	/**
	 * 计算下一次通知时间
	 * timeArray {[hour:16,minute:35],[hour:16,minute:45],...,[hour:20,minute:45]}
	 * @return -1表示发生错误
	 */
	private long caculateNextNotificationTime(JSONObject config) {
		// Times are taken in the order written, and the first one later than now is returned; if
		// none is later, the first time is returned for the next day. For "16:35,16:45", the
		// result at 16:40 is 16:45 today and at 21:00 it is 16:35 tomorrow. A missing schedule key
		// throws, and the method returns -1.
		try {
			String scheduleStr = config.getString(STR_SCHEDULE);
			JSONArray timeArray = new JSONArray();
			
			// Matches one or two digits on each side of a colon, so "8:5" gives 08:05.
			// GregorianCalendar is lenient by default, so an hour such as 25 rolls into the next
			// day.
			String REGEX = "([0-9]){1,2}:([0-9]){1,2}";
			Pattern p = Pattern.compile(REGEX);
			Matcher m = p.matcher(scheduleStr);
			while(m.find()) {
				String timeStr = scheduleStr.substring(m.start(),m.end());
				int i = timeStr.indexOf(":");
				int hour = Integer.parseInt(timeStr.substring(0, i));
				int minute = Integer.parseInt(timeStr.substring(i + 1));
				JSONObject timeObj = new JSONObject();
				timeObj.put("hour", hour);
				timeObj.put("minute", minute);
				timeArray.put(timeObj);
			}
			
			if(timeArray.length() == 0) {
				return -1;
			}
			
			long now = System.currentTimeMillis(); 
			GregorianCalendar nowCalendar = new GregorianCalendar();
			nowCalendar.setTimeInMillis(now);
			//选择一个比当前时间要大的设定值
			for(int i = 0; i < timeArray.length(); i ++ ) {
				JSONObject timeObj = timeArray.getJSONObject(i);
				// Seconds and milliseconds are 0, so the time falls on its exact minute.
				GregorianCalendar c = new GregorianCalendar(nowCalendar.get(Calendar.YEAR),
						nowCalendar.get(Calendar.MONTH),
						nowCalendar.get(Calendar.DATE),
						timeObj.getInt("hour"),
						timeObj.getInt("minute"));
				long when = c.getTimeInMillis();
				// A time equal to now counts as passed.
				if(now < when) {
					Log.d(TAG,"caculateNextNotificationTime=" + when);
					return when;
				}
			}
			
			//选择第一个设定值,第二天
			JSONObject timeObj = timeArray.getJSONObject(0);
			GregorianCalendar c = new GregorianCalendar(nowCalendar.get(Calendar.YEAR),
					nowCalendar.get(Calendar.MONTH),
					nowCalendar.get(Calendar.DATE),
					timeObj.getInt("hour"),
					timeObj.getInt("minute"));
			// Moves one calendar day: 16:35 today becomes 16:35 tomorrow, across a DST change too.
			c.add(Calendar.DATE, 1);
			long when = c.getTimeInMillis();
			Log.d(TAG,"caculateNextNotificationTime=" + when);
			return when;
		}catch(Exception ex) {
		}
		return -1;
	}
	
	/**
	 * Reads every notification element from notification.conf in the app's private files, copying
	 * four attributes and assigning ids 1, 2, 3 in document order. An absent attribute is null,
	 * and org.json's put removes the key for a null value, so a later optString gives an empty
	 * string.
	 */
	private JSONArray init_push_config() {
		JSONArray configDatas = new JSONArray();
		
		XmlPullParser parser = Xml.newPullParser();
		InputStream stream = null;
		try {
			stream = openFileInput("notification.conf");
		}catch(Exception ex) {
		}
		
		if(stream != null) {
			try {
				parser.setInput(stream, "UTF-8");
				int eventType = parser.getEventType();
				int notificationId = 1;
				
				while(eventType != XmlPullParser.END_DOCUMENT) {
					switch(eventType) {
					case XmlPullParser.START_TAG:
						if(parser.getName().equals("notification")) {
							JSONObject config = new JSONObject();
							String tickerText = parser.getAttributeValue(null, STR_TICKER_TEXT);
							String contentTitle = parser.getAttributeValue(null, STR_CONTENT_TITLE);
							String contentText = parser.getAttributeValue(null, STR_CONTENT_TEXT);
							String scheduleStr = parser.getAttributeValue(null, STR_SCHEDULE);
							
							config.put(STR_TICKER_TEXT, tickerText);
							config.put(STR_CONTENT_TITLE, contentTitle);
							config.put(STR_CONTENT_TEXT, contentText);
							config.put(STR_SCHEDULE, scheduleStr);
							config.put("id",notificationId);
							notificationId ++;
							
							configDatas.put(config);
		
							Log.d(TAG,"parse notification " + tickerText + "," + scheduleStr);
						}
						break;
					default:
						break;
					}
					
					eventType = parser.next();
				}
			}catch(Exception ex) {
				ex.printStackTrace();
				// Any parse error drops all entries read so far.
				configDatas = null;
			}finally {
				try {
					stream.close();
				}catch(Exception ex) {
				}
			}
		}else {
			configDatas = null;
		}
		
		return configDatas;
	}
}
