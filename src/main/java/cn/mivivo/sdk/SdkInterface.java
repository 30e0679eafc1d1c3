/*
 * Static bridge between the Cocos2d-x Lua game and Android. It forwards lifecycle and platform-SDK
 * calls to the SdkInterfaceImpl given to init, sends statistics calls to a StatInterface on the UI
 * thread, and keeps the role, server and order values that the game sets and later reads back. It
 * also records and plays audio, shows an in-app WebView, and, for each new app version, fetches
 * and extracts the obb archive. init must run before any other method, because every method reads
 * the static activity, impl, handler or audio manager that init sets. The obb flow spans the UI
 * thread, a download thread and an unzip thread; the worker threads only post messages to
 * MsgHandler, which updates the progress view, chains the download into the unzip and reports to
 * Lua through platform_sdk_set_obb_extract_done.
 */
package cn.mivivo.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class SdkInterface {
    /**
     * Message codes handled by MsgHandler. For download progress, arg1 and arg2 are bytes done and
     * total bytes; for unzip progress, they are entries done and total entries; for a download
     * error, arg1 is the byte offset to resume from.
     */
    public static final int MSG_TYPE_DOWNLOAD_PROGRESS  = 1;
    public static final int MSG_TYPE_DOWNLOAD_ERROR     = 2;
    public static final int MSG_TYPE_UNZIP_PROGRESS     = 3;
    public static final int MSG_TYPE_UNZIP_ERROR        = 4;
    public static final int MSG_TYPE_CHANGE_BG          = 5;

    /**
     * Upper bound of the download_bg_<n> drawables that the progress view cycles through, so n
     * always stays in 1..3.
     */
    static private final int  MAX_DOWNLOAD_BG_INDEX = 3;

    static protected Cocos2dxActivity mActivity;
    static private Cocos2dxGLSurfaceView mGlSurfaceView;
    static private SdkInterfaceImpl mImpl;

    static private String TAG = "sgf_sdk";

    static private WebView m_webView;
    static private FrameLayout mRootView;
    static private int mServerId = 0;
    static private int mZoneId = 0;
    static private String mZoneName;
    static private String mRoleId;
    static private String mRoleName;
    static private int mRoleBalance;
    static private int mRoleLevel;
    static private int mRoleVip;
    static private String mRoleGuildName;
    static private int mRechargeType = 0;
    static private String mOrderId;
    static private StatInterface mStatIf;
    static private boolean mEnableJPush = true;
    static private MsgHandler mMsgHandler;

    // recorder vars
    static private AudioManager mAudioManager;
    static private MediaRecorder mRecorder;
    static private int mMaxRecordDuration = 10000;
    static private int mRecordOutputFormat = MediaRecorder.OutputFormat.AMR_NB;
    static private int mAudioEncoder = MediaRecorder.AudioEncoder.AMR_NB;

    // player vars
    static private MediaPlayer mPlayer;

    // download vars
    static private View  mDownloadView;
    static private int mDownloadBgIndex = 1;

    /**
     * Holds the last download worker so that a retry can wait for it to end before a new one
     * starts.
     */
    static private DownloadTask mDownloadTask;

    /**
     * Must be called first, on a thread with a Looper (normally the UI thread). MsgHandler is
     * built with Handler's no-argument constructor, so it binds to the caller's Looper, and every
     * download and unzip update is handled on that thread. A random UUID becomes the order id, so
     * get_new_order_id has a value before the game ever calls set_new_order_id.
     */
    public static void init(Cocos2dxActivity act, Cocos2dxGLSurfaceView glSurfaceView, SdkInterfaceImpl impl, boolean enableJPush) {
        mActivity = act;
        mGlSurfaceView = glSurfaceView;
        mImpl = impl;
        mOrderId = UUID.randomUUID().toString();

        mAudioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);

        mStatIf = new TalkingDataInterface(mActivity);

        mEnableJPush = enableJPush;
        // With push disabled, the push library is never initialised, and the lifecycle hooks and
        // device-id getters below skip it.
        if (mEnableJPush) {
            JPushInterface.init(mActivity);
        }

        mMsgHandler = new MsgHandler();
    }

    /**
     * Same as the four-argument init with push enabled.
     */
    public static void init(Cocos2dxActivity act, Cocos2dxGLSurfaceView glSurfaceView, SdkInterfaceImpl impl) {
        init(act, glSurfaceView, impl, true);
    }


    public static void onPause() {
        mImpl.onPause();
        mStatIf.onPause();
        if (mEnableJPush) {
            JPushInterface.onPause(mActivity);
        }
    }

    public static void onResume() {
        mImpl.onResume();
        mStatIf.onResume();
        if (mEnableJPush) {
            JPushInterface.onResume(mActivity);
        }
    }

    public static void onDestroy() {
        mImpl.onDestroy();
    }

    /**
     * While a WebView is open, Back only steps back through its history and never reaches the
     * impl, even when there is no history left; the page is closed only through close_web_view.
     */
    public static void onBackPressed(){
        if (null != m_webView) {
            if(m_webView.canGoBack())
                m_webView.goBack();
        } else {
            mImpl.onBackPressed();
        }
    }

    public static void onRestart() {
        mImpl.onRestart();
    }

    public static void onStop() {
        mImpl.onStop();
    }


    public static void sdk_init() {
        mImpl.sdk_init();
    }

    public static void sdk_showWelcome() {
        mImpl.sdk_showWelcome();
    }

    public static void sdk_sendEnterGameStatics() {
        mImpl.sdk_sendEnterGameStatics();
    }

    public static void sdk_enterGame() {
        mImpl.sdk_enterGame();
    }

    public static void sdk_exitGame() {
        mImpl.sdk_exitGame();
    }

    public static void sdk_enterRechargeCenter() {
        mImpl.sdk_enterRechargeCenter();
    }

    public static void sdk_enterRechargeCenter(int price) {
        mImpl.sdk_enterRechargeCenter(price);
    }

    public static void sdk_vivo_enterRechargeCenter(String serialNumber, String vivoSignature, String amount) {
        mImpl.sdk_vivo_enterRechargeCenter(serialNumber, vivoSignature, amount);
    }

    public static void sdk_enterUserCenter() {
        mImpl.sdk_enterUserCenter();
    }

    public static void sdk_enterRegister() {
        mImpl.sdk_enterRegister();
    }

    public static void sdk_notifyRoleCreated() {
        mImpl.sdk_notifyRoleCreated();
    }

    public static void query_anti_addiction_state(String customData) {
        mImpl.query_anti_addiction_state(customData);
    }

    public static void register_real_name() {
        mImpl.register_real_name();
    }


    /**
     * The statistics calls are posted to the UI thread in call order. The parameters are final so
     * that the Runnable can capture them.
     */
    public static void sdk_tdg_init(final String appId, final String channelId) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStatIf.init(appId, channelId);
            }
        });
    }

    public static void sdk_tdg_setAccount(final String accountId, final String userName) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStatIf.set_account_id(accountId);
                mStatIf.set_user_name(userName);
            }
        });
    }

    public static void sdk_tdg_setAccountType(final int type) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStatIf.set_account_type(type);
            }
        });
    }

    public static void sdk_tdg_setLevel(final int level) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStatIf.set_user_level(level);
            }
        });
    }

    public static void sdk_tdg_pay_statistics(final String orderId, final String iapId, final int total, final String currencyType, final int virtualCurrencyAmount, final String paymentType) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStatIf.pay_statistics(orderId, iapId, total, currencyType, virtualCurrencyAmount, paymentType);
            }
        });
    }


    /**
     * Uses the application context so that the crash reporter does not hold the activity. Reports
     * are delayed 5000 ms after start-up.
     */
    public static void init_crash_report(String appId, boolean isDebug, String channel, String version) {
        Context appContext = mActivity.getApplicationContext();
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(appContext);
        strategy.setAppChannel(channel);
        strategy.setAppVersion(version);
        strategy.setAppReportDelay(5000);
        CrashReport.initCrashReport(appContext, appId, isDebug, strategy);
    }

    public static void set_crash_report_userid(String userId) {
        CrashReport.setUserId(userId);
    }

    public static void testJavaCrash() {
        CrashReport.testJavaCrash();
    }

    public static void testNativeCrash() {
        CrashReport.testNativeCrash();
    }



    public static String get_package_name() {
        return mActivity.getPackageName();
    }

    public static int get_version_code() {
        return getVersionCode(mActivity);
    }


    public static void call_custom_function(String funcName) {
        mImpl.call_custom_function(funcName);
    }


    public static void set_server_id(int id) {
        mServerId = id;
    }

    public static void set_zone_id(int id) {
        mZoneId = id;
    }

    public static void set_zone_name(String zoneName) {
        mZoneName = zoneName;
    }

    public static void set_role_id(String roleId) {
        mRoleId = roleId;
    }

    public static void set_role_name(String roleName) {
        mRoleName = roleName;
    }

    /**
     * Notifies the impl only when the level rises from a previous value above 1. Examples: 0→5
     * (first set) gives no notification, 1→2 gives none, 2→3 calls sdk_notifyRoleLevelUp, and 5→5
     * or 5→4 gives none.
     */
    public static void set_role_level(int lv) {
        int oldLv = mRoleLevel;
        mRoleLevel = lv;

        if (lv > oldLv && oldLv > 1) {
            mImpl.sdk_notifyRoleLevelUp();
        }
    }

    public static void set_role_vip(int vip) {
        mRoleVip = vip;
    }

    public static void set_role_balance(int b) {
        mRoleBalance = b;
    }

    public static void set_role_guild_name(String name) {
        mRoleGuildName = name;
    }


    public static int get_server_id() {
        return mServerId;
    }

    public static int get_zone_id() {
        return mZoneId;
    }

    public static String get_zone_name() {
        return mZoneName;
    }

    public static String get_role_id() {
        return mRoleId;
    }

    public static String get_role_name() {
        return mRoleName;
    }

    public static int get_role_level() {
        return mRoleLevel;
    }

    public static int get_role_vip() {
        return mRoleVip;
    }

    public static int get_role_balance() {
        return mRoleBalance;
    }

    public static String get_role_guild_name() {
        return mRoleGuildName;
    }


    public static void set_recharge_type(int type) {
        mRechargeType = type;
    }

    public static int get_recharge_type() {
        return mRechargeType;
    }

    public static void set_new_order_id(String id) {
        mOrderId = id;
    }

    public static String get_new_order_id() {
        return mOrderId;
    }


    public static boolean is_debuggable() {
        // True when the debuggable bit is set in the application flags, which come from the
        // manifest.
        return (0 != (mActivity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    /**
     * Returns true only when an active network exists and it is Wi-Fi; no connectivity service or
     * no active network gives false.
     */
    public static boolean is_wifi_connected() {
        boolean  result = false;
        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Hands the URL to whatever activity handles ACTION_VIEW for it, outside the game.
     */
    public static void open_url(final String url) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Uri uri = Uri.parse(url);
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                mActivity.startActivity(it);
            }
        });
    }

    /**
     * linkFlag values for open_web_view. Only FLAG_OPEN_URL_IN_CURRENT_BROWER changes behaviour;
     * any other value leaves the WebView without a client of its own.
     */
    private final static int FLAG_OPEN_URL_IN_NEW_BROWER       = 1;
    private final static int FLAG_OPEN_URL_IN_CURRENT_BROWER   = 2;

    /**
     * Position and size are in pixels, applied as top margins and size inside the content
     * FrameLayout.
     */
    public static void open_web_view(final int x, final int y, final int width, final int height, final int linkFlag, final String url) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                openWebViewImpl(x, y, width, height, linkFlag, url);
            }
        });
    }

    public static void close_web_view() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeWebViewImpl();
            }
        });
    }

    /**
     * Asks AppBroadcastReceiver, through an explicit intent carrying AppService's reload action,
     * to reload the local push configuration.
     */
    public static void reload_push_conf() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(mActivity, AppBroadcastReceiver.class);
                intent.setAction(AppService.RELOAD_LOCAL_PUSH_ACTION);

                mActivity.sendBroadcast(intent);
            }
        });
    }

    /**
     * Returns an empty string when push is disabled, so callers must handle "".
     */
    public static String get_device_id() {
        if (mEnableJPush) {
            return JPushInterface.getUdid(mActivity);
        }
        return "";
    }

    public static String get_device_model() {
        return android.os.Build.MODEL;
    }

    public static String get_device_os() {
        return "Android " + android.os.Build.VERSION.RELEASE;
    }

    /**
     * Also returns "" when push is disabled.
     */
    public static String get_jpush_registration_id() {
        if (mEnableJPush) {
            return JPushInterface.getRegistrationID(mActivity);
        }
        return "";
    }


    /**
     * Takes seconds and stores milliseconds. The default of 10000 ms is 10 s, and 30 becomes
     * 30000. It applies from the next start_record_audio.
     */
    public static void set_max_record_duration(int seconds) {
        mMaxRecordDuration = seconds * 1000;
    }

    /**
     * Expects MediaRecorder.OutputFormat and AudioEncoder constants; the default pair is AMR_NB.
     * The stored values are used only when the next recording starts.
     */
    public static void set_recorder_output_format(int type) {
        mRecordOutputFormat = type;
    }

    public static void set_audio_encoder(int encoder) {
        mAudioEncoder = encoder;
    }


    /**
     * Ends any current recording first, which sends record_complete or record_error to Lua for
     * that earlier recording. The setters follow the order MediaRecorder needs: source, then
     * format, then duration and file, then encoder, then prepare and start.
     */
    public static void start_record_audio(String fileName) {
        stop_record_audio();

        mRecorder = new MediaRecorder();
        mRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mediaRecorder, int i, int i1) {
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("platform_sdk_audio_callback", "record_error");
            }
        });

        // The music stream is raised to its maximum only while the recorder starts, then put back
        // to the saved level on both success and failure.
        int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        try {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume,0);

            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(mRecordOutputFormat);
            mRecorder.setMaxDuration(mMaxRecordDuration);
            mRecorder.setOutputFile(fileName);
            mRecorder.setAudioEncoder(mAudioEncoder);
            mRecorder.prepare();
            mRecorder.start();

            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
        } catch (Exception e) {
            android.util.Log.e("sgf", "start_record_audio failed");
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
            mRecorder.release();
            mRecorder = null;
            Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("platform_sdk_audio_callback", "record_error");
        }
    }

    /**
     * Does nothing when no recording is active. Otherwise the recorder is always released and
     * cleared, and the result goes to Lua on the GL thread, where the Lua state runs.
     */
    public static void stop_record_audio() {
        if (mRecorder != null) {
            String result = "record_complete";
            try {
                mRecorder.stop();
            } catch (RuntimeException e) {
                // Stopped before any audio was written: the output file is not valid.
                result = "record_error";
            }
            mRecorder.release();
            mRecorder = null;
            final String event = result;
            mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("platform_sdk_audio_callback", event);
                }
            });
        }
    }

    /**
     * Only one player exists at a time. prepare() is synchronous, so the file is loaded before
     * start returns. Completion and error events reach Lua on the GL thread.
     */
    public static void start_play_audio(String fileName) {
        stop_play_audio();

        mPlayer = new MediaPlayer();
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("platform_sdk_audio_callback", "play_complete");
                    }
                });
            }
        });

        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                mActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("platform_sdk_audio_callback", "play_error");
                    }
                });
                // Returning false makes MediaPlayer also call the completion listener, so Lua
                // receives play_error and then play_complete.
                return false;
            }
        });

        // Only IOException is caught here; in that case the player is not released until the next
        // start or stop.
        try {
            mPlayer.setDataSource(fileName);
            mPlayer.prepare();
            mPlayer.start();
        } catch (java.io.IOException e) {
            android.util.Log.e("sgf", "start_play_audio failed");
            Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("platform_sdk_audio_callback", "play_error");
        }
    }

    /**
     * Releases without sending any Lua callback, so a stopped clip never reports play_complete.
     */
    public static void stop_play_audio() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }


    /**
     * Must run on the UI thread. Any open page is removed first, so at most one WebView exists.
     * JavaScript is enabled for the loaded page.
     */
    public static void openWebViewImpl(int x, int y, int width, int height, int linkFlag, final String url) {
        removeWebViewImpl();

        m_webView = new WebView(mActivity);
        m_webView.getSettings().setJavaScriptEnabled(true);
        m_webView.loadUrl(url);
        m_webView.requestFocus();

        // In this mode, every link loads inside the same view. Any URL containing "tel:" anywhere
        // is swallowed, because returning true without loading drops it.
        if (linkFlag == FLAG_OPEN_URL_IN_CURRENT_BROWER) {
            m_webView.setWebViewClient(new WebViewClient(){
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url.indexOf("tel:") < 0) {
                        view.loadUrl(url);
                    }
                    return true;
                }
            });
        }

        // The view is added to the activity's content FrameLayout above the game surface. Adding
        // it first is what gives it FrameLayout.LayoutParams, which the cast below relies on.
        mRootView = (FrameLayout)mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
        mRootView.addView(m_webView);

        FrameLayout.LayoutParams linearParams = (FrameLayout.LayoutParams)m_webView.getLayoutParams();
        linearParams.leftMargin = x;
        linearParams.topMargin = y;
        linearParams.width = width;
        linearParams.height = height;
        linearParams.gravity = Gravity.TOP;

        m_webView.setLayoutParams(linearParams);
    }

    /**
     * After removal, focus goes back to the first content child and then to the GL surface so that
     * the game gets input again. destroy() frees the WebView, and clearing the field makes Back
     * reach the impl again.
     */
    public static void removeWebViewImpl() {
        if (null != m_webView && null != mRootView) {
            mRootView.removeView(m_webView);

            View child = mRootView.getChildAt(0);
            if (child != null)
                child.requestFocus();
            mGlSurfaceView.requestFocus();

            m_webView.destroy();
            m_webView = null;
        }
    }


    public static String get_gamepad_state() {
        return mImpl.get_gamepad_state();
    }


    public static boolean is_obb_supported() {
        return mImpl.is_obb_supported();
    }

    /**
     * When the impl reports no obb support, nothing runs and this path never calls
     * platform_sdk_set_obb_extract_done.
     */
    public static void check_and_extrac_obb_files() {
        if (is_obb_supported()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    real_check_and_extrac_obb_files();
                }
            });
        }
    }

    /**
     * Decides among four outcomes. If the saved installed_obb_ver equals the current version code,
     * Lua is told at once that extraction is done. If storage is mounted and the obb exists, it is
     * unzipped. If no obb exists but a CDN is set, it is downloaded. Otherwise a dialog offers
     * only an exit.
     */
    private static void real_check_and_extrac_obb_files() {
        SharedPreferences sp = mActivity.getPreferences(Context.MODE_PRIVATE);
        int installedVersion = sp.getInt("installed_obb_ver", 0);
        if (installedVersion == getVersionCode(mActivity)) {
            mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("platform_sdk_set_obb_extract_done", "");
                }
            });
            return;
        }

        String obbPath = getObbFilePath();
        File obbFile = new File(obbPath);
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            if (obbFile.exists()) {
                // The progress view must exist before the unzip starts, because MsgHandler looks
                // up its children on every progress message.
                showDownloadProgressView();

                TextView ttfDesc = (TextView) mDownloadView.findViewById(getIdByKey("ttfDesc"));
                ttfDesc.setText(getStringByKey("obb_extra_content"));

                doUnzipObb(obbFile);
            } else {
                if (mImpl.get_obb_download_cdn() != "") {
                    showDownloadProgressView();

                    File tmpFile = new File(getDownloadTmpFilePath());
                    // A leftover .tmp file means an earlier download stopped part-way, so its
                    // length becomes the resume offset; for example, a 3,145,728-byte tmp file
                    // resumes at byte 3145728.
                    if (tmpFile.exists()) {
                        startDownloadTask((int)tmpFile.length());
                    } else {
                        startDownloadTask(0);
                    }
                } else {
                    showObbMissDlg();
                }
            }
        } else {
            showObbMissDlg();
        }
    }

    /**
     * Creates the obb directory if needed and waits for any earlier task with join(), which blocks
     * the calling thread. It then starts a task that fetches CDN prefix + obb file name from
     * curPosition into the .tmp path and reports to mMsgHandler.
     */
    private static void startDownloadTask(int curPosition) {
        File obbFile = new File(getObbFilePath());
        File dir = obbFile.getParentFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }

        if (mDownloadTask != null) {
            try {
                mDownloadTask.join();
            } catch (Exception e) {
                android.util.Log.d(TAG, "Exception:" + e.getMessage());
            }
        }

        mDownloadTask = new DownloadTask(mImpl.get_obb_download_cdn() + getObbFileName(), curPosition, getDownloadTmpFilePath(), mMsgHandler);
        mDownloadTask.start();
    }

    /**
     * For example, version code 12 and package com.example.game give main.12.com.example.game.obb,
     * so each app version has its own archive.
     */
    private static String getObbFileName() {
        int versionCode = getVersionCode(mActivity);
        String packageName = mActivity.getPackageName();
        return String.format("main.%d.%s.obb", versionCode, packageName);
    }

    private static String getObbFilePath() {
        String packageName = mActivity.getPackageName();
        return String.format("%s/Android/obb/%s/%s", Environment.getExternalStorageDirectory(), packageName, getObbFileName());
    }

    /**
     * The download writes here, and the file is renamed to the obb path only when it is complete,
     * so a partial download never passes the obb-exists check.
     */
    private static String getDownloadTmpFilePath(){
        return getObbFilePath() + ".tmp";
    }

    /**
     * Returns 0 if the package lookup fails.
     */
    private static int getVersionCode(Context context) {
        int versionCode = 0;

        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * Reads the whole archive once just to count entries, so the unzip can report a total. An
     * unreadable or empty archive gives 0; if an error comes mid-read, the entries counted so far
     * are returned.
     */
    private static int getZipFilesEntryNum(String fileName) {
        int entryNum = 0;
        ZipInputStream zis = null;

        try {
            FileInputStream fis = new FileInputStream(fileName);
            zis = new ZipInputStream(new BufferedInputStream(fis));

            while (zis.getNextEntry() != null) {
                ++entryNum;
            }
        } catch (Exception e) { e.printStackTrace(); }
        finally {
            try { if (zis != null) zis.close(); } catch (Exception e) { e.printStackTrace(); }
        }

        return entryNum;
    }

    /**
     * Runs on a worker thread and reaches the UI only through mMsgHandler. It extracts into <files
     * dir>/upd/ and posts one progress message per entry. The first failing entry posts
     * MSG_TYPE_UNZIP_ERROR and stops the loop, so entries after it are not written.
     */
    private static void unzipFile(String fileName){
        int totalEntryNum = getZipFilesEntryNum(fileName);
        // An archive with no readable entries is reported as an unzip error rather than as
        // completion.
        if (totalEntryNum == 0) {
            mMsgHandler.sendEmptyMessage(MSG_TYPE_UNZIP_ERROR);
            return;
        }

        int  unzipCounter = 0;
        String dir = mActivity.getFilesDir() + "/upd/";
        int  BUFFER = 4096 ;
        Log.d(TAG, "start unzip");
        ZipInputStream zis = null;

        try {
            FileInputStream fis = new FileInputStream(fileName);
            zis = new ZipInputStream(new BufferedInputStream(fis));

            ZipEntry entry;
            while((entry = zis.getNextEntry()) != null ) {
                BufferedOutputStream dest = null;
                try {
                    int count;
                    byte data[] = new byte[BUFFER];

                    String strEntry = entry.getName();
                    if (entry.isDirectory() == false) {
                        Log.d(TAG, "entry=" + entry + " is file");
                        // Entry paths are resolved through resolveZipEntry, so a name that climbs
                        // out of the upd directory throws and ends the extraction with an error.
                        File entryFile = resolveZipEntry(dir, strEntry);

                        // Parent directories are created on demand, because archives may list a
                        // file before, or without, its directory entry.
                        File entryDir = new File(entryFile.getParent());
                        if(!entryDir.exists()) {
                            entryDir.mkdirs();
                        }

                        FileOutputStream fos = new FileOutputStream(entryFile);
                        dest = new BufferedOutputStream(fos, BUFFER);

                        // zis.read returns -1 at the end of the current entry, not the end of the
                        // archive, so this copies exactly one entry.
                        while ((count = zis.read(data, 0, BUFFER)) != -1) {
                            dest.write(data, 0, count);
                        }

                        dest.flush();
                        dest.close();
                    } else {
                        Log.d(TAG, "entry=" + entry + " is dir");
                        File entryDir = resolveZipEntry(dir, strEntry);

                        if(!entryDir.exists()) {
                            boolean ret = entryDir.mkdirs();

                            if (ret == false) {
                                Log.d(TAG, "create dir fail. " + entryDir);
                            }
                        }
                    }

                    // Directory entries count as progress too, so the counter reaches the total
                    // that getZipFilesEntryNum counted.
                    ++ unzipCounter;

                    Message msg = new Message();
                    msg.arg1 = unzipCounter;
                    msg.arg2 = totalEntryNum;
                    msg.what = MSG_TYPE_UNZIP_PROGRESS;
                    mMsgHandler.sendMessage(msg);
                } catch (Exception e_1) {
                    Log.d(TAG, "unzip exception 1=>" + e_1.toString());
                    e_1.printStackTrace();
                    try { if (dest != null) dest.close(); } catch (Exception e_2) { e_2.printStackTrace(); }
                    mMsgHandler.sendEmptyMessage(MSG_TYPE_UNZIP_ERROR);
                    break;
                }
            }

            zis.close();
        } catch (Exception e){
            Log.d(TAG, "unzip exception 2=>" + e.toString());
            e.printStackTrace();
            try { if (zis != null) zis.close(); } catch (Exception e_3) { e_3.printStackTrace(); }
            mMsgHandler.sendEmptyMessage(MSG_TYPE_UNZIP_ERROR);
        }
    }

    /**
     * Both paths are made canonical, which resolves "..", and the target must equal the base or
     * lie under base + separator. For example, with base .../files/upd, "a/b.png" gives
     * .../files/upd/a/b.png, while "../upd2/x" gives .../files/upd2/x; that fails the "…/upd/"
     * prefix test and throws. The separator in the test keeps a sibling such as upd2 from
     * matching.
     */
    private static File resolveZipEntry(String dir, String entryName) throws java.io.IOException {
        File base = new File(dir).getCanonicalFile();
        File target = new File(dir + entryName).getCanonicalFile();
        if (!target.equals(base) && !target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new java.io.IOException("zip entry outside target dir: " + entryName);
        }
        return target;
    }

    /**
     * Extraction runs on its own thread so that the UI thread, which called this, is not blocked.
     * A path that is not a regular file goes to the exit dialog instead.
     */
    private static void doUnzipObb(File obbFile) {
        if (obbFile.isFile()) {
            final String zipFilePath = obbFile.getAbsolutePath();
            Thread thread = new Thread() {
                public void run() {
                    unzipFile(zipFilePath);
                }
            };

            thread.start();
        } else {
            showObbMissDlg();
        }
    }


    /**
     * Its OK button finishes the activity and ends the process.
     */
    private static void showObbMissDlg() {
        new AlertDialog.Builder(mActivity)
                .setTitle(getStringByKey("obb_miss"))
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mActivity.finish();
                        System.exit(0);
                    }
                })
                .show();
    }


    /**
     * Loads drawable download_bg_<mDownloadBgIndex>; it reads the shared index, so callers update
     * mDownloadBgIndex before calling.
     */
    private static void refreshImageView(int bgIndex) {
        ImageView img = (ImageView) mDownloadView.findViewById(getIdByKey("imageView"));
        img.setImageResource(getDrawableIdByKey("download_bg_" + mDownloadBgIndex));
    }

    /**
     * Inflates the "download" layout by resource name and adds it to the content root, on top of
     * the game. A swipe on the image steps the background, and a background thread auto-advances
     * it.
     */
    private static void showDownloadProgressView() {
        mDownloadView = LayoutInflater.from(mActivity).inflate(getLayoutIdByKey("download"), null);

        mRootView = (FrameLayout)mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
        mRootView.addView(mDownloadView);

        ImageView img = (ImageView)mDownloadView.findViewById(getIdByKey("imageView"));
        img.setOnTouchListener(new View.OnTouchListener() {
            float startX = 0;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = motionEvent.getX();
                        break;

                    // A rightward swipe (endX > startX) moves to the next image and anything else,
                    // including a tap with no movement, moves to the previous one, wrapping within
                    // 1..3. For example, 3 swiped right becomes 1, and 1 swiped left becomes 0,
                    // which wraps to 3.
                    case MotionEvent.ACTION_UP:
                        float endX = motionEvent.getX();
                        if ((endX - startX) > 0) {
                            mDownloadBgIndex ++;
                            if (mDownloadBgIndex > MAX_DOWNLOAD_BG_INDEX) {
                                mDownloadBgIndex = 1;
                            }
                        } else {
                            mDownloadBgIndex --;
                            if (mDownloadBgIndex <= 0) {
                                mDownloadBgIndex = MAX_DOWNLOAD_BG_INDEX;
                            }
                        }

                        refreshImageView(mDownloadBgIndex);
                        break;
                }
                return true;
            }
        });

        // Posts MSG_TYPE_CHANGE_BG every 10 s while the progress view exists. The check runs only
        // after each sleep, so the thread can live up to 10 s after the view is removed.
        Thread thread = new Thread() {
            public void run() {
                while (mDownloadView != null) {
                    try {
                        Thread.sleep(10000);
                        mMsgHandler.sendEmptyMessage(MSG_TYPE_CHANGE_BG);
                    }  catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Clearing mDownloadView also ends the background-rotation thread at its next check, and then
     * focus returns to the game surface.
     */
    private static void removeDownloadProgressView() {
        if (null != mDownloadView && null != mRootView) {
            mRootView.removeView(mDownloadView);

            View child = mRootView.getChildAt(0);
            if (child != null)
                child.requestFocus();
            mGlSurfaceView.requestFocus();

            mDownloadView = null;
        }
    }

    //helpers for string resource
    public static String getStringByKey(String key) {
        Resources r = mActivity.getResources();

        int id = r.getIdentifier(key, "string", mActivity.getPackageName());
        return r.getString(id);
    }

    public static int getLayoutIdByKey(String key) {
        Resources r = mActivity.getResources();

        int id = r.getIdentifier(key, "layout", mActivity.getPackageName());
        return id;
    }

    public static int getIdByKey(String key) {
        Resources r = mActivity.getResources();

        int id = r.getIdentifier(key, "id", mActivity.getPackageName());
        return id;
    }

    public static int getDrawableIdByKey(String key) {
        Resources r = mActivity.getResources();

        int id = r.getIdentifier(key, "drawable", mActivity.getPackageName());
        return id;
    }

    /**
     * Handles all download, unzip and background-rotation updates on the Looper thread that init
     * ran on, since the worker threads must not touch views.
     */
    static class MsgHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_TYPE_DOWNLOAD_PROGRESS) {
                int curValue = msg.arg1;
                int maxValue = msg.arg2;

                // The math is done in long so that large byte counts do not overflow int:
                // 30,000,000 × 100 is already past the int range. For example, 52428800 of
                // 104857600 bytes shows "51200KB/102400KB (50%)".
                int percent = (int)(100L * curValue / maxValue);
                int curSizeKb = msg.arg1 / 1024;
                int totalSizeKb = msg.arg2 / 1024;

                TextView ttf = (TextView) mDownloadView.findViewById(getIdByKey("ttfProgress"));
                ProgressBar pgBar = (ProgressBar) mDownloadView.findViewById(getIdByKey("progressBar"));

                ttf.setText(curSizeKb + "KB/" + totalSizeKb + "KB (" + percent + "%)");
                pgBar.setProgress(percent);

                // The message that reports every byte received renames .tmp to the final obb name.
                // It then switches the text to the extract stage, resets the bar and starts the
                // unzip with the same progress view.
                if (curValue == maxValue && curValue > 0) {
                    File file = new File(getDownloadTmpFilePath());
                    file.renameTo(new File(getObbFilePath()));

                    File newFile = new File(getObbFilePath());

                    ttf.setText(getStringByKey("obb_download_complete"));

                    TextView ttfDesc = (TextView) mDownloadView.findViewById(getIdByKey("ttfDesc"));
                    ttfDesc.setText(getStringByKey("obb_extra_content"));

                    pgBar.setProgress(0);
                    doUnzipObb(newFile);
                }
            } else if (msg.what == MSG_TYPE_DOWNLOAD_ERROR) {
                // The dialog cannot be cancelled, so its only choice is to retry, which resumes
                // from the byte offset the failed task reported.
                final int curValue = msg.arg1;

                new AlertDialog.Builder(mActivity)
                        .setTitle(getStringByKey("obb_retry_download"))
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                startDownloadTask(curValue);
                            }
                        })
                        .show();
            } else if (msg.what == MSG_TYPE_UNZIP_PROGRESS) {
                int curValue = msg.arg1;
                int maxValue = msg.arg2;
                // Here the counts are entries, not bytes; for example, 37 of 150 entries shows
                // 24%.
                int percent = (int)(100L * curValue / maxValue);

                TextView ttf = (TextView) mDownloadView.findViewById(getIdByKey("ttfProgress"));
                ttf.setText(percent + "%");

                ProgressBar pgBar = (ProgressBar) mDownloadView.findViewById(getIdByKey("progressBar"));
                pgBar.setProgress(percent);

                // After the last entry, the view is removed and the version code is saved, so the
                // next launch skips extraction. Lua is then told that extraction is done on the GL
                // thread. When a CDN is configured, the obb is marked with deleteOnExit, which
                // removes it when the VM exits.
                if (curValue == maxValue && curValue > 0) {
                    removeDownloadProgressView();

                    SharedPreferences sp = mActivity.getPreferences(Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putInt("installed_obb_ver", getVersionCode(mActivity));
                    editor.commit();

                    mActivity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("platform_sdk_set_obb_extract_done", "");
                        }
                    });

                    if (mImpl.get_obb_download_cdn() != "") {
                        File file = new File(getObbFilePath());
                        file.deleteOnExit();
                    }
                }
            } else if (msg.what == MSG_TYPE_UNZIP_ERROR) {
                // An extraction failure offers no retry; OK finishes the activity and ends the
                // process.
                new AlertDialog.Builder(mActivity)
                        .setTitle(getStringByKey("obb_extra_error"))
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                mActivity.finish();
                                System.exit(0);
                            }
                        })
                        .show();
            } else if (msg.what == MSG_TYPE_CHANGE_BG) {
                // The rotation thread can post after the view has been removed, so the message is
                // ignored when there is no view.
                if (mDownloadView != null) {
                    mDownloadBgIndex ++;
                    if (mDownloadBgIndex > MAX_DOWNLOAD_BG_INDEX) {
                        mDownloadBgIndex = 1;
                    }

                    refreshImageView(mDownloadBgIndex);
                }
            }
        }
    }
}
