/*
 * Hosts the Cocos2d-x game and passes each lifecycle event on to SdkInterface after the engine's
 * own handling. onCreate must give SdkInterface the activity, its GL view and a UcSdkInterfaceImpl
 * before the other calls reach it.
 */
package org.cocos2dx.lua;

import android.os.Bundle;

import cn.mivivo.sdk.SdkInterface;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity: hands the engine's view and the UC channel to SdkInterface and passes the
 * lifecycle on to it.
 */
public class AppActivity extends Cocos2dxActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SdkInterface.init(this, getGLSurfaceView(), new UcSdkInterfaceImpl(this));
	}

	@Override
	protected void onPause() {
		super.onPause();
		SdkInterface.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SdkInterface.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		SdkInterface.onRestart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		SdkInterface.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SdkInterface.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// super is not called, so Android's default Back handling is skipped and what Back does is
		// left wholly to SdkInterface.
		SdkInterface.onBackPressed();
	}
}
