/*
 * Checks that AppService reads notification.conf from the app's private files, adds one JPush
 * local notification for the earliest time still ahead, and sets one wake-up alarm 5000 ms after
 * that time. Each test writes a conf, runs the service under Robolectric, then reads the shadow
 * AlarmManager and the JPush log. The scheduling tests first set a fixed-offset default zone in
 * which it is local noon now, so "passed" and "upcoming" do not depend on the real clock.
 * restoreZone puts the process default back after each test.
 */
package cn.mivivo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class AppServiceTest extends AppTestBase {
	/**
	 * One hour in milliseconds; sums that could pass the int range are taken as long, as
	 * noonOffset does.
	 */
	private static final int HOUR = 3600000;
	/**
	 * Read when JUnit builds the test instance, before the test changes the default, so
	 * restoreZone can put it back.
	 */
	private final TimeZone mDefaultZone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(mDefaultZone);
	}

	@Test
	public void reloadStartsTheServiceWhichKeepsOneNotificationAndAReloadAlarm() throws Exception {
		writeConf(entry("Lunch", "0:00,23:59"));
		// reload_push_conf is expected to start AppService; idle runs the main looper so the
		// shadow application records the start.
		SdkInterface.reload_push_conf();
		idle();
		Intent started = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(AppService.class.getName(), started.getComponent().getClassName());
		// Robolectric only records a started service, so the test builds it from that intent and
		// delivers one start command itself.
		Robolectric.buildService(AppService.class, started).create().startCommand(0, 1);
		List<ScheduledAlarm> alarms = alarms();
		assertEquals(1, alarms.size());
		assertEquals(AlarmManager.RTC_WAKEUP, alarms.get(0).type);
		// The notification time is the alarm's trigger less 5000 ms; a notification at 13:07:00
		// goes with an alarm at 13:07:05.
		String added = "addLocalNotification: id=1, builderId=0, title=Lunch, content=Come back, time="
				+ (alarms.get(0).triggerAtTime - 5000) + "\n";
		// Ids follow conf order from 1 (B, the second entry below, gets id 2); the service clears,
		// removes the id, then adds it, so one notification stays pending.
		assertTrue(log("JPushInterface"), log("JPushInterface").endsWith("clearLocalNotifications\n"
				+ "removeLocalNotification: id=1\n" + added));

		// A boot broadcast must start the service again, since Android drops alarms on reboot.
		new AppBroadcastReceiver().onReceive(activity, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(AppService.class.getName(), shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void schedulesTheEarliestUpcomingTimeOnItsMinute() throws Exception {
		// With local noon now, 9:00 has passed and 13:07 has not, whatever the real time is.
		TimeZone zone = new SimpleTimeZone(noonOffset(), "Noon");
		TimeZone.setDefault(zone);
		// C's "soon" yields no time and is skipped; of 9:00, 23:59, 13:07 and 23:00, only 13:07
		// and later are ahead, and 13:07 is earliest.
		writeConf(entry("A", "9:00,23:59") + entry("B", "13:07,23:00") + entry("C", "soon"));
		runService();
		// Seconds and milliseconds are zero: 13:07:00 today in this zone plus the 5000 ms offset.
		assertEquals(localTime(zone, 0, 13, 7) + 5000, alarms().get(0).triggerAtTime);
		assertTrue(log("JPushInterface"), log("JPushInterface").contains("id=2, builderId=0, title=B"));
	}

	@Test
	public void wrapsToTheFirstTimeTomorrowByCalendarDayAcrossSummerTime() throws Exception {
		int offset = noonOffset();
		Calendar today = new GregorianCalendar(new SimpleTimeZone(offset, "Noon"));
		// Summer time starts at 6:00 today, between today's passed times and tomorrow's.
		TimeZone zone = new SimpleTimeZone(offset, "Shift", today.get(Calendar.MONTH), today.get(Calendar.DATE), 0,
				6 * HOUR, (today.get(Calendar.MONTH) + 6) % 12, 1, 0, 6 * HOUR);
		TimeZone.setDefault(zone);
		// At local noon both 1:00 and 2:30 have passed, so the service must wrap to 1:00 tomorrow
		// by calendar day; today's 1:00 plus 24 hours would land at 2:00 tomorrow, because the
		// 6:00 shift puts clocks an hour ahead.
		writeConf(entry("A", "1:00,2:30"));
		runService();
		assertEquals(localTime(zone, 1, 1, 0) + 5000, alarms().get(0).triggerAtTime);
	}

	@Test
	public void confWithoutUsableScheduleOrBrokenSchedulesNothing() throws Exception {
		// Neither "soon" nor an empty schedule gives a time, so no alarm may be set.
		writeConf(entry("A", "soon") + entry("B", ""));
		runService();
		assertTrue(alarms().isEmpty());
		// The first 30 characters end inside ticker_text's value, so the XML cannot be parsed;
		// create must still return, with no alarm and no notification added.
		writeConf(entry("A", "8:00").substring(0, 30));
		runService();
		assertTrue(alarms().isEmpty());
		assertFalse(log("JPushInterface"), log("JPushInterface").contains("addLocalNotification"));
	}

	/**
	 * Overwrites any earlier conf, so each runService sees only this one.
	 */
	private void writeConf(String notifications) throws Exception {
		FileOutputStream out = activity.openFileOutput("notification.conf", Context.MODE_PRIVATE);
		out.write(("<notifications>" + notifications + "</notifications>").getBytes("UTF-8"));
		out.close();
	}

	private static String entry(String title, String schedule) {
		return "<notification ticker_text=\"Hungry?\" content_title=\"" + title + "\" content_text=\"Come back\" schedule=\""
				+ schedule + "\"/>";
	}

	/**
	 * Only onCreate is run, with no start command, so these tests expect creation alone to do the
	 * scheduling.
	 */
	private void runService() {
		Robolectric.buildService(AppService.class).create();
	}

	private List<ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	/** The raw offset of a zone in which it is now noon. */
	private static int noonOffset() {
		// Now modulo a day is the UTC time of day; 12 hours minus it shifts that to noon, e.g. UTC
		// 15:30 gives -3:30 and local 12:00. The result lies within ±12 hours, well inside int.
		return (int) (12L * HOUR - System.currentTimeMillis() % (24L * HOUR));
	}

	/**
	 * Adding to DATE lets the lenient calendar roll over month and year ends, e.g. the 31st plus
	 * one day becomes the 1st of the next month.
	 */
	private static long localTime(TimeZone zone, int daysFromToday, int hour, int minute) {
		Calendar c = new GregorianCalendar(zone);
		c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE) + daysFromToday, hour, minute, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}
}
