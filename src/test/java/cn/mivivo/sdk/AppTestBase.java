/*
 * Shared setup for the Robolectric tests: before each test the UC SDK singleton is cleared by
 * reflection, then a new AppActivity is built and taken through Robolectric's setup (create,
 * start, resume). The tests see calls into the SDKs and into Lua only through what those classes
 * log, read by tag with log and lua. idle and waitFor drive the main looper so that posted work,
 * and work done on other threads, can finish.
 */
package cn.mivivo.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.uc.gamesdk.UCGameSDK;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lua.AppActivity;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts the game as Android does; the tests then call SdkInterface as the Lua scripts do. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected ActivityController<AppActivity> controller;
	protected AppActivity activity;

	@Before
	public void startGame() throws Exception {
		// The UC SDK keeps its state for the process; each test starts with a new one.
		Field sdk = UCGameSDK.class.getDeclaredField("sDefaultSDK");
		sdk.setAccessible(true);
		// A null receiver sets the static field; this runs before setup, so the activity's
		// onCreate meets no SDK left from an earlier test.
		sdk.set(null, null);
		controller = Robolectric.buildActivity(AppActivity.class).setup();
		activity = controller.get();
	}

	/** What was logged under this tag, a line a message. */
	protected static String log(String tag) {
		StringBuilder sb = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			sb.append(item.msg).append('\n');
		}
		return sb.toString();
	}

	/** The Lua global functions called so far, with their values. */
	protected static String lua() {
		return log("Cocos2dxLuaJavaBridge");
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for work done on other threads. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 1000 rounds of 10 ms, about ten seconds, before the final assert fails the test.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}
}
