/*
 * Tests the UC channel behind SdkInterface: init options, login handing the session id to Lua,
 * logging in again after a logout notice, role data, payment, the user centre and the exit prompt.
 * Each test calls SdkInterface as the Lua scripts do, then reads what UCGameSDK logs under its tag
 * and what reached Lua. AppTestBase clears the SDK singleton first, so no login carries over
 * between tests.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.DialogInterface;

import cn.mivivo.sdk.AppTestBase;
import cn.mivivo.sdk.SdkInterface;
import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.UCGameSDK;

import java.lang.reflect.Field;
import java.security.Permission;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class UcSdkInterfaceImplTest extends AppTestBase {
	private static final String UC = "UCGameSDK";

	@Test
	public void initSetsLogoutListenerLandscapeAndWidgetLogin() {
		SdkInterface.sdk_init();
		assertTrue(log(UC), log(UC).contains("initSDK: orientation=LANDSCAPE, loginUI=USE_WIDGET, logoutListener=true"));
	}

	@Test
	public void loginShowsFloatButtonAndHandsSessionIdToLua() {
		SdkInterface.sdk_init();
		SdkInterface.sdk_enterGame();
		// The sid is read from the SDK singleton, so Lua must be given that same sid to verify.
		String sid = UCGameSDK.defaultSDK().getSid();
		assertNotNull(sid);
		assertTrue(lua(), lua().contains("platform_sdk_verify_uc_sid(" + sid + ")"));
		// After login the float button is expected to be created, then shown.
		assertTrue(log(UC), log(UC).contains("createFloatButton\nshowFloatButton: x=0.0, y=50.0, visible=true"));
	}

	@Test
	public void loginBeforeInitInitsAgain() {
		// Logging in before sdk_init is expected to fail as not initialized and run init again,
		// with nothing sent to Lua.
		SdkInterface.sdk_enterGame();
		assertTrue(log(UC), log(UC).contains("login: not initialized\ninitSDK"));
		assertEquals("", lua());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void logoutNoticeLogsOutThenLogsInAgain() throws Exception {
		SdkInterface.sdk_init();
		SdkInterface.sdk_enterGame();
		String firstSid = UCGameSDK.defaultSDK().getSid();
		// The listener is private to UCGameSDK; it is read by reflection so the test can send a
		// logout notice as the SDK would.
		Field field = UCGameSDK.class.getDeclaredField("mLogoutNotifyListener");
		field.setAccessible(true);
		((UCCallbackListener<String>) field.get(UCGameSDK.defaultSDK())).callback(-2, "switch account");
		String secondSid = UCGameSDK.defaultSDK().getSid();
		// A new sid; the float button is destroyed before the new login and created again after
		// it.
		assertFalse(firstSid.equals(secondSid));
		assertTrue(log(UC), log(UC).contains("logout\n"));
		assertTrue(log(UC), log(UC).contains("destoryFloatButton\nlogin: sid=" + secondSid + "\ncreateFloatButton"));
		assertTrue(lua(), lua().contains("platform_sdk_verify_uc_sid(" + secondSid + ")"));
	}

	@Test
	public void enterGameStaticsSubmitsLoginGameRole() {
		// Role fields are packed as JSON, with roleLevel as the string "7" and zoneId as the
		// number 2.
		SdkInterface.set_role_id("1001");
		SdkInterface.set_role_name("Bob");
		SdkInterface.set_role_level(7);
		SdkInterface.set_zone_id(2);
		SdkInterface.set_zone_name("Zone 2");
		SdkInterface.sdk_sendEnterGameStatics();
		assertTrue(log(UC), log(UC).contains("submitExtendData: loginGameRole {\"roleId\":\"1001\",\"roleName\":\"Bob\","
				+ "\"roleLevel\":\"7\",\"zoneId\":2,\"zoneName\":\"Zone 2\"}"));
	}

	@Test
	public void rechargePacksCustomInfoAndSetsOnlyAnAmountAboveZero() {
		SdkInterface.set_server_id(3);
		SdkInterface.set_recharge_type(1);
		SdkInterface.set_role_id("1001");
		SdkInterface.set_role_name("Bob");
		// customInfo joins server id, recharge type and role id with colons, 3:1:1001; 6 is passed
		// as 6.0, while no amount or -5 gives 0.0.
		SdkInterface.sdk_enterRechargeCenter(6);
		SdkInterface.sdk_enterRechargeCenter();
		SdkInterface.sdk_enterRechargeCenter(-5);
		String payment = "pay: customInfo=3:1:1001, roleId=1001, roleName=Bob, amount=";
		assertEquals(payment + "6.0, unpaid\n" + payment + "0.0, unpaid\n" + payment + "0.0, unpaid\n", log(UC));
	}

	@Test
	public void userCenterInitsBeforeInitAndLogsInWhenNobodyIs() {
		// Before init the user-centre call is expected to run initSDK; once initialised with
		// nobody logged in, it is expected to log in, and the new sid reaches Lua.
		SdkInterface.sdk_enterUserCenter();
		assertTrue(log(UC), log(UC).contains("enterUserCenter: code=-10\ninitSDK"));
		SdkInterface.sdk_enterUserCenter();
		assertTrue(log(UC), log(UC).contains("enterUserCenter: code=-11\nlogin: sid="));
		assertTrue(lua(), lua().contains("platform_sdk_verify_uc_sid(" + UCGameSDK.defaultSDK().getSid() + ")"));
	}

	@Test
	public void exitPromptOnBackKeepsTheGameOnContinue() {
		SdkInterface.sdk_init();
		SdkInterface.sdk_enterGame();
		// Back opens the exit prompt; its negative button keeps the game running and leaves the
		// float button alone.
		activity.onBackPressed();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(activity.isFinishing());
		assertFalse(log(UC), log(UC).contains("destoryFloatButton"));
	}

	@Test
	@SuppressWarnings("removal")
	public void exitAnswerDestroysFloatButtonAndEndsTheProcess() {
		SdkInterface.sdk_init();
		SdkInterface.sdk_enterGame();
		SdkInterface.sdk_exitGame();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Turns System.exit into an exception the test can catch; checkPermission allows
		// everything else so Robolectric keeps working.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// The positive answer must call exit with status 0; reaching fail means it never did.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			fail("the process did not end");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Removed in finally so later tests run without it.
			System.setSecurityManager(null);
		}
		// Destroying the float button is the last UC call before the exit.
		assertTrue(log(UC), log(UC).endsWith("destoryFloatButton\n"));
	}
}
