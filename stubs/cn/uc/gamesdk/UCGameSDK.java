/*
 * Stand-in for the UC game SDK (sign-in and billing), which no registry serves; only what the game calls.
 * It keeps one device's session state and logs each call; it signs nobody in with a server, and its
 * billing always answers unpaid.
 */
package cn.uc.gamesdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.info.PaymentInfo;

import java.util.UUID;

import org.json.JSONObject;

public class UCGameSDK {
	private static final String TAG = "UCGameSDK";
	private static final int CODE_SUCCESS = 0;
	private static final int CODE_NOT_INITIALIZED = -10;
	private static final int CODE_NOT_LOGGED_IN = -11;
	private static final int CODE_EXIT = -702;
	private static final int CODE_CONTINUE = -703;
	private static final int CODE_UNPAID = -500;

	private static UCGameSDK sDefaultSDK;

	private boolean mInitialized = false;
	private GameParamInfo mGameParamInfo;
	private UCOrientation mOrientation;
	private UCLoginFaceType mLoginFaceType;
	private UCCallbackListener<String> mLogoutNotifyListener;
	private String mSid;
	private boolean mFloatButtonCreated = false;
	private boolean mFloatButtonVisible = false;

	public static synchronized UCGameSDK defaultSDK() {
		if (sDefaultSDK == null) {
			sDefaultSDK = new UCGameSDK();
		}
		return sDefaultSDK;
	}

	public void setLogoutNotifyListener(UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
		checkListener(listener);
		mLogoutNotifyListener = listener;
	}

	public void setOrientation(UCOrientation orientation) {
		mOrientation = orientation;
	}

	public void setLoginUISwitch(UCLoginFaceType loginFaceType) {
		mLoginFaceType = loginFaceType;
	}

	public void initSDK(Context context, UCLogLevel logLevel, boolean debugMode, GameParamInfo gameParamInfo,
			UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
		checkListener(listener);
		mGameParamInfo = gameParamInfo;
		mInitialized = true;
		Log.d(TAG, "initSDK: orientation=" + mOrientation + ", loginUI=" + mLoginFaceType
				+ ", logoutListener=" + (mLogoutNotifyListener != null) + ", debugMode=" + debugMode);
		listener.callback(CODE_SUCCESS, "init success");
	}

	public void login(Context context, UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
		checkListener(listener);
		if (!mInitialized) {
			Log.d(TAG, "login: not initialized");
			listener.callback(CODE_NOT_INITIALIZED, "not initialized");
			return;
		}
		// The sid is a random UUID made on the device, unlike the UC SDK, whose sid is issued by
		// its sign-in server.
		mSid = UUID.randomUUID().toString();
		Log.d(TAG, "login: sid=" + mSid);
		listener.callback(CODE_SUCCESS, "login success");
	}

	public String getSid() {
		return mSid;
	}

	public void logout() throws UCCallbackListenerNullException {
		checkListener(mLogoutNotifyListener);
		mSid = null;
		Log.d(TAG, "logout");
		mLogoutNotifyListener.callback(CODE_SUCCESS, "logout");
	}

	public void enterUserCenter(Context context, UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
		checkListener(listener);
		int code = !mInitialized ? CODE_NOT_INITIALIZED : mSid == null ? CODE_NOT_LOGGED_IN : CODE_SUCCESS;
		Log.d(TAG, "enterUserCenter: code=" + code);
		listener.callback(code, "user center");
	}

	public void createFloatButton(Activity activity, UCCallbackListener<String> listener)
			throws UCCallbackListenerNullException, UCFloatButtonCreateException {
		checkListener(listener);
		if (mSid == null) {
			throw new UCFloatButtonCreateException("nobody is logged in");
		}
		mFloatButtonCreated = true;
		Log.d(TAG, "createFloatButton");
	}

	public void showFloatButton(Activity activity, double x, double y, boolean visible) throws UCCallbackListenerNullException {
		mFloatButtonVisible = mFloatButtonCreated && visible;
		Log.d(TAG, "showFloatButton: x=" + x + ", y=" + y + ", visible=" + mFloatButtonVisible);
	}

	public void destoryFloatButton(Activity activity) {
		mFloatButtonCreated = false;
		mFloatButtonVisible = false;
		Log.d(TAG, "destoryFloatButton");
	}

	public void exitSDK(Activity activity, final UCCallbackListener<String> listener) {
		Log.d(TAG, "exitSDK");
		new AlertDialog.Builder(activity)
				.setTitle("Exit the game?")
				.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.callback(CODE_EXIT, "exit");
					}
				})
				.setNegativeButton("Continue", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.callback(CODE_CONTINUE, "continue");
					}
				})
				.show();
	}

	public void pay(Context context, PaymentInfo paymentInfo, UCCallbackListener<OrderInfo> listener)
			throws UCCallbackListenerNullException {
		checkListener(listener);
		Log.d(TAG, "pay: " + paymentInfo + ", unpaid");
		listener.callback(CODE_UNPAID, null);
	}

	public void submitExtendData(String type, JSONObject data) {
		Log.d(TAG, "submitExtendData: " + type + " " + data);
	}

	private static void checkListener(Object listener) throws UCCallbackListenerNullException {
		if (listener == null) {
			throw new UCCallbackListenerNullException();
		}
	}
}
