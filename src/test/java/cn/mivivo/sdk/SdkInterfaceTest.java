/*
 * Checks SdkInterface's calls from Lua against what they drive: JPush and TalkingData through
 * their logs, Bugly through CrashReport, Android intents, a WebView laid over the game, and audio
 * recording and playback reported back to Lua. Each test starts from the activity AppTestBase
 * launched. Some re-init SdkInterface with an anonymous SdkInterfaceImpl to count one channel
 * call, and DeviceRecorder replaces the MediaRecorder shadow with one that fails as a device does.
 */
package cn.mivivo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.Util;

public class SdkInterfaceTest extends AppTestBase {
	private static final String TD = "TalkingDataGA";
	private static final String JPUSH = "JPushInterface";

	@Test
	public void launchInitsPushAndPassesPauseAndResumeOn() {
		// Launching the activity alone must have initialised JPush, which logs its registration
		// id.
		assertTrue(log(JPUSH), log(JPUSH).startsWith("init: registrationId="));
		// Initialised first, since calls before sdk_tdg_init leave no TalkingData log, as a test
		// below shows.
		SdkInterface.sdk_tdg_init("app", "uc");
		controller.pause().resume();
		// The first onResume comes from setup(), then the pause and resume driven here.
		assertTrue(log(JPUSH), log(JPUSH).endsWith("onResume\nonPause\nonResume\n"));
		assertTrue(log(TD), log(TD).endsWith("onPause\nonResume\n"));
		// The rest of the lifecycle runs only to show that no forwarded call throws.
		controller.pause().stop().restart().destroy();
	}

	@Test
	public void orderIdIsFreshAndOnlyALevelRiseFromAboveOneTellsTheChannel() {
		// fromString throws on anything that is not a UUID, which fails the test.
		UUID.fromString(SdkInterface.get_new_order_id());
		final int[] levelUps = {0};
		// Counts level-up calls to the channel instead of running the channel's own.
		SdkInterface.init(activity, activity.getGLSurfaceView(), new SdkInterfaceImpl(activity) {
			@Override
			public void sdk_notifyRoleLevelUp() {
				levelUps[0]++;
			}
		});
		// Expected: 1 to 2 does not notify, 2 to 3 does, the same level or a drop does not, and
		// the last level set, 2, is kept.
		SdkInterface.set_role_level(1);
		SdkInterface.set_role_level(2);
		assertEquals(0, levelUps[0]);
		SdkInterface.set_role_level(3);
		assertEquals(1, levelUps[0]);
		SdkInterface.set_role_level(3);
		SdkInterface.set_role_level(2);
		assertEquals(1, levelUps[0]);
		assertEquals(2, SdkInterface.get_role_level());
	}

	@Test
	public void talkingDataRecordsAccountAndCharge() {
		SdkInterface.sdk_tdg_init("app", "uc");
		SdkInterface.sdk_tdg_setAccount("acc1", "Bob");
		SdkInterface.sdk_tdg_setAccountType(1);
		SdkInterface.sdk_tdg_setLevel(5);
		// Amount 6 and virtual currency 60 are expected in the log as 6.0 and 60.0.
		SdkInterface.sdk_tdg_pay_statistics("o1", "gems", 6, "CNY", 60, "uc");
		assertTrue(log(TD), log(TD).contains("account acc1: type=REGISTERED, name=Bob, level=5\n"));
		assertTrue(log(TD), log(TD).endsWith("charge completed o1: iapId=gems, amount=6.0 CNY, virtualCurrency=60.0, paymentType=uc\n"));
	}

	@Test
	public void talkingDataMapsAccountTypesAndDropsCallsBeforeInit() {
		// Before init every TalkingData call is dropped and nothing is logged.
		SdkInterface.sdk_tdg_setAccount("acc1", "Bob");
		SdkInterface.sdk_tdg_setAccountType(1);
		SdkInterface.sdk_tdg_pay_statistics("o1", "gems", 6, "CNY", 60, "uc");
		assertEquals("", log(TD));
		SdkInterface.sdk_tdg_init("app", "uc");
		// A null name is logged as "null"; the level stays 0 as none was set.
		SdkInterface.sdk_tdg_setAccount("acc2", null);
		// Expected types for codes 0 to 6; codes 6 and 12 fall back to ANONYMOUS, while 11 gives
		// TYPE1.
		String[] types = {"ANONYMOUS", "REGISTERED", "SINA_WEIBO", "QQ", "QQ_WEIBO", "ND91", "ANONYMOUS"};
		for (int type = 0; type <= 6; type++) {
			SdkInterface.sdk_tdg_setAccountType(type);
			assertTrue(log(TD), log(TD).endsWith("type=" + types[type] + ", name=null, level=0\n"));
		}
		SdkInterface.sdk_tdg_setAccountType(11);
		assertTrue(log(TD), log(TD).endsWith("type=TYPE1, name=null, level=0\n"));
		SdkInterface.sdk_tdg_setAccountType(12);
		assertTrue(log(TD), log(TD).endsWith("type=ANONYMOUS, name=null, level=0\n"));
	}

	@Test
	public void crashReportsGoToBugly() {
		// App id, debug flag, channel and app version.
		SdkInterface.init_crash_report("bugly-app", true, "uc", "1.0");
		SdkInterface.set_crash_report_userid("user-1");
		assertEquals("user-1", CrashReport.getUserId());
		assertEquals("uc", CrashReport.getAppChannel());
		// testJavaCrash must throw in Java; testNativeCrash only has to return without ending the
		// test process.
		assertThrows(RuntimeException.class, SdkInterface::testJavaCrash);
		SdkInterface.testNativeCrash();
	}

	@Test
	public void deviceAndAppInfo() {
		// Robolectric reads the package and version code from the manifest; no Wi-Fi is connected,
		// and with no gamepad the state is empty.
		assertEquals("com.fenmeno.sgsj.uc", SdkInterface.get_package_name());
		assertEquals(1, SdkInterface.get_version_code());
		assertFalse(SdkInterface.is_debuggable());
		assertFalse(SdkInterface.is_wifi_connected());
		assertFalse(SdkInterface.get_device_id().isEmpty());
		assertTrue(log(JPUSH), log(JPUSH).contains("init: registrationId=" + SdkInterface.get_jpush_registration_id()));
		assertEquals("", SdkInterface.get_gamepad_state());
	}

	@Test
	public void openUrlStartsAViewIntent() {
		SdkInterface.open_url("http://localhost/news");
		// The shadow records the intent instead of launching anything.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("http://localhost/news"), intent.getData());
	}

	@Test
	public void webViewLiesOverTheGameKeepsLinksButPhoneAndGoesBack() {
		// x, y, width and height must come back as the margins and size of the FrameLayout params,
		// with the WebView added above the game view.
		SdkInterface.open_web_view(10, 20, 300, 200, 2, "http://localhost/notice");
		FrameLayout content = activity.findViewById(android.R.id.content);
		WebView webView = (WebView) content.getChildAt(1);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webView.getLayoutParams();
		assertEquals(10, params.leftMargin);
		assertEquals(20, params.topMargin);
		assertEquals(300, params.width);
		assertEquals(200, params.height);
		ShadowWebView shadow = shadowOf(webView);
		// A tel: link is consumed without loading, so the last URL stays the notice; an http link
		// loads in the same view.
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "tel:10086"));
		assertEquals("http://localhost/notice", shadow.getLastLoadedUrl());
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "http://localhost/next"));
		assertEquals("http://localhost/next", shadow.getLastLoadedUrl());
		// With two history entries, Back must go back a page rather than bring up the exit dialog.
		shadow.pushEntryToHistory("http://localhost/notice");
		shadow.pushEntryToHistory("http://localhost/next");
		activity.onBackPressed();
		assertEquals(1, shadow.getGoBackInvocations());
		assertNull(ShadowAlertDialog.getLatestDialog());
		SdkInterface.close_web_view();
		// Closing removes the overlay, leaving only the game view.
		assertEquals(1, content.getChildCount());
	}

	@Test
	public void recordingTellsLuaWhenItStops() {
		SdkInterface.set_max_record_duration(5);
		SdkInterface.start_record_audio(new File(activity.getFilesDir(), "voice.amr").getPath());
		// Starting reports nothing to Lua; only the stop reports record_complete.
		assertEquals("", lua());
		SdkInterface.stop_record_audio();
		assertEquals("platform_sdk_audio_callback(record_complete)\n", lua());
	}

	@Test
	@Config(shadows = DeviceRecorder.class)
	public void recordingThatFailsToStartOrStopsTooSoonTellsLuaAndFreesTheRecorder() {
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Music volume 3 must be unchanged after the failed start below.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		// A folder as output path makes DeviceRecorder's prepare fail, since RandomAccessFile
		// cannot open a folder.
		SdkInterface.start_record_audio(activity.getFilesDir().getPath());
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// A stop after the failed start must report nothing more: the recorder was already freed.
		SdkInterface.stop_record_audio();
		SdkInterface.start_record_audio(new File(activity.getFilesDir(), "voice.amr").getPath());
		// Nothing was written to the file, so this stop fails and reports the second error; the
		// next stop finds no recorder and adds nothing.
		SdkInterface.stop_record_audio();
		SdkInterface.stop_record_audio();
		assertEquals("platform_sdk_audio_callback(record_error)\nplatform_sdk_audio_callback(record_error)\n", lua());
	}

	/** A device's recorder: prepare opens the output file, and stop fails while no audio is written. */
	@Implements(MediaRecorder.class)
	public static class DeviceRecorder extends ShadowMediaRecorder {
		@Implementation
		@Override
		protected void prepare() {
			try {
				// Mode "rw" creates the file, so a later stop finds an empty file rather than
				// none.
				new RandomAccessFile(getOutputPath(), "rw").close();
			} catch (IOException e) {
				// sneakyThrow rethrows the checked IOException from a method that cannot declare
				// it.
				throw Util.sneakyThrow(e);
			}
			super.prepare();
		}

		@Implementation
		@Override
		protected void stop() {
			if (new File(getOutputPath()).length() == 0) {
				throw new RuntimeException("stop failed.");
			}
			super.stop();
		}
	}

	@Test
	public void playbackTellsLuaWhenItCompletesOrFails() {
		// 100 ms of audio with no preparation delay; broken also raises an error at 50 ms, half
		// way.
		ShadowMediaPlayer.MediaInfo good = new ShadowMediaPlayer.MediaInfo(100, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("voice.amr"), good);
		ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(100, 0);
		broken.scheduleErrorAtOffset(50, 1, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("broken.amr"), broken);
		SdkInterface.start_play_audio("voice.amr");
		// 200 ms of looper time lets the 100 ms clip run to its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals("platform_sdk_audio_callback(play_complete)\n", lua());
		SdkInterface.start_play_audio("broken.amr");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// startsWith allows for callbacks logged after the error.
		assertTrue(lua(), lua().startsWith("platform_sdk_audio_callback(play_complete)\nplatform_sdk_audio_callback(play_error)\n"));
		SdkInterface.stop_play_audio();
	}
}
