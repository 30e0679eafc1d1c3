/*
 * Prints the game's launch and UC login log and asserts nothing. ShadowLog.stream is set before
 * setup so the launch's own logging prints too, and the final idle runs the callbacks the SDK
 * posted to the main looper.
 */
package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.mivivo.sdk.SdkInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game under Robolectric and, in the Lua scripts' place, inits the UC SDK and logs in,
 * printing the log: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
	@Test
	public void launch() {
		ShadowLog.stream = System.out;
		Robolectric.buildActivity(AppActivity.class).setup();
		SdkInterface.sdk_init();
		SdkInterface.sdk_enterGame();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
