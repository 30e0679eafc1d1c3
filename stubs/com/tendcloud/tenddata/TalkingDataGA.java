/*
 * Stand-in for TalkingData game statistics, which no registry serves; only what the game calls. It
 * records what it is told on the device and logs it; it sends nothing to a server.
 */
package com.tendcloud.tenddata;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class TalkingDataGA {
	static final String TAG = "TalkingDataGA";

	public static void init(Context context, String appId, String channelId) {
		Log.d(TAG, "init: appId=" + appId + ", channelId=" + channelId);
	}

	public static void onPause(Activity activity) {
		Log.d(TAG, "onPause");
	}

	public static void onResume(Activity activity) {
		Log.d(TAG, "onResume");
	}
}
