/*
 * Connects the game's generic SDK entry points to UCGameSDK for initialization, login, exit,
 * payment, the user center and the floating button. Most public overrides post their work to the
 * UI thread with runOnUiThread and return before the SDK call finishes. Initialization registers a
 * logout listener, and that listener, the login callback and the user-center callback re-run
 * ucSdkInit or ucSdkLogin depending on the status code they receive. A successful login creates
 * and shows the floating button, then passes the session id to the Lua global
 * platform_sdk_verify_uc_sid on the GL thread. Role, zone and server data come from static getters
 * on SdkInterface.
 */
package org.cocos2dx.lua;

import android.util.Log;

import cn.mivivo.sdk.SdkInterface;
import cn.mivivo.sdk.SdkInterfaceImpl;
import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.UCCallbackListenerNullException;
import cn.uc.gamesdk.UCFloatButtonCreateException;
import cn.uc.gamesdk.UCGameSDK;
import cn.uc.gamesdk.UCLogLevel;
import cn.uc.gamesdk.UCLoginFaceType;
import cn.uc.gamesdk.UCOrientation;
import cn.uc.gamesdk.info.FeatureSwitch;
import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.info.PaymentInfo;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;

public class UcSdkInterfaceImpl extends SdkInterfaceImpl {
	
	private static String TAG = "sgsj_sdk";
	private static int cpId = 0;
	private static int gameId = 0;
	/**
	 * Passed to initSDK as its mode flag, where true selects test mode and false selects release
	 * mode.
	 */
	private static boolean debugMode = false;
	
	public UcSdkInterfaceImpl(AppActivity act) {
		super(act);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Does not call super, so the activity's default back handling is replaced by the static exit
	 * entry point.
	 */
	@Override
	public void onBackPressed() {
		SdkInterface.sdk_exitGame();
	}
	
	/**
	 * Returns immediately; ucSdkInit runs later on the UI thread, and its outcome is only logged.
	 */
	@Override
	public void sdk_init() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ucSdkInit();
			}
		});
	}
	
	@Override
	public void sdk_showWelcome() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}
	
	/**
	 * Any exception, including a JSONException from put, is swallowed, so a failed submission
	 * leaves no trace.
	 */
	@Override
	public void sdk_sendEnterGameStatics() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsonExData = new JSONObject();
                    jsonExData.put("roleId", SdkInterface.get_role_id());
                    jsonExData.put("roleName", SdkInterface.get_role_name());
                    // The level is sent as a string, not as a JSON number.
                    jsonExData.put("roleLevel", Integer.toString(SdkInterface.get_role_level()));
                    jsonExData.put("zoneId", SdkInterface.get_zone_id());
                    jsonExData.put("zoneName", SdkInterface.get_zone_name());
                    UCGameSDK.defaultSDK().submitExtendData("loginGameRole", jsonExData);
				} catch (Exception e) {
				}
			}
		});
	}
	
	/**
	 * Needs no runOnUiThread wrapper because ucSdkLogin posts itself to the UI thread.
	 */
	@Override
	public void sdk_enterGame() {
		ucSdkLogin();
	}
	
	@Override
	public void sdk_exitGame() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ucSdkExit();
			}
		});
	}
	
	/**
	 * A value of 0 makes ucSdkPay skip setAmount, so no fixed amount is sent.
	 */
	@Override
	public void sdk_enterRechargeCenter() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ucSdkPay(0);
			}
		});
	}
	
	/**
	 * Any value of 0 or below behaves like the no-argument overload, because ucSdkPay only sets
	 * positive amounts.
	 */
	@Override
	public void sdk_enterRechargeCenter(final int num) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ucSdkPay(num);
			}
		});
	}
	
	@Override
	public void sdk_enterUserCenter() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ucSdkEnterUserCenter();
			}
		});
	}
	
	@Override
	public void sdk_enterRegister() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// 不需要注册
			}
		});
	}
	
	/**
	 * Registers the logout listener before calling initSDK. If registration throws, the exception
	 * is ignored and initialization still goes ahead.
	 */
	private void ucSdkInit() {
    	UCCallbackListener<String> ucLogoutNotifyListener;
    	try
    	{
    		// Each status code matches at most one branch: -10 re-initializes, -11 logs in, 0
    		// removes the float button and logs in again, and -2 logs out. Any other code is only
    		// logged.
    		ucLogoutNotifyListener = new UCCallbackListener<String>()
    		{
    			@Override
    			public void callback(int statuscode, String msg)
    			{
    				String s = "游戏接收到用户退出通知。" + msg + statuscode;
    				Log.e("UCGameSDK", s);
    				if (statuscode == -10)
    				{
    					// Re-running init registers a new logout listener along with the new
    					// initialization.
    					ucSdkInit();
    				}
    				
    				if (statuscode == -11)
    				{
    					ucSdkLogin();
    				}
    				
    				if (statuscode == 0)
    				{
    					// The button is removed first because the login success path creates and
    					// shows it again.
    					ucSdkDestoryFloatButton();
    					ucSdkLogin();
    				}
    				
    				if (statuscode == -2)
    				{
    					ucSdkLogout();
    				}
    			}
    		};
    		UCGameSDK.defaultSDK().setLogoutNotifyListener(ucLogoutNotifyListener);//注册账号注销(登出、切换账号)通知接收器。
    		
        } catch (UCCallbackListenerNullException e) {
        }
    	
    	// 2.初始化SDK
    	try {
    	    GameParamInfo gpi = new GameParamInfo();
			gpi.setCpId(cpId);		//游戏的CPID
			gpi.setGameId(gameId);		//游戏的GameID
    	    gpi.setServerId(0);
    	    gpi.setFeatureSwitch(new FeatureSwitch(true, true));  //开启或关闭指定功能
    	    
    	    UCGameSDK.defaultSDK().setOrientation(UCOrientation.LANDSCAPE);//横屏
    	    UCGameSDK.defaultSDK().setLoginUISwitch(UCLoginFaceType.USE_WIDGET);
    	    
    	    // The log level is fixed at DEBUG whatever debugMode is. The callback only logs and
    	    // does not start a login.
    	    UCGameSDK.defaultSDK().initSDK(mActivity, UCLogLevel.DEBUG,
    	    		debugMode, // true-测试模式，false-发布模式
    	    		gpi, new UCCallbackListener<String>() {
    					@Override
    					public void callback(int code, String msg) {
    						switch(code){
    						case 0:
    							Log.d(TAG, "ucSdkInit success");
    							break;
    						default:
    							Log.d(TAG, "ucSdkInit fail. code=" + code);
    							break;
    						}
    					}
    				});
    	} catch (UCCallbackListenerNullException e) {
    		Log.d(TAG, "ucSdkInit fail 1");
			e.printStackTrace();
		}catch(Exception e){
			Log.d(TAG, "ucSdkInit fail 2");
			e.printStackTrace();
		}
	}

    /**
     * Posts to the UI thread, so it can be called from any thread, including SDK callbacks and
     * sdk_enterGame.
     */
    private void ucSdkLogin() {
    	mActivity.runOnUiThread(new Runnable(){
			public void run(){
				try {
		    		UCCallbackListener<String> loginCallbackListener = new UCCallbackListener<String>() {
						public void callback(int code, String msg) {
							if(code == 0) {
								// Each helper posts its own runnable, and the UI queue keeps them
								// in order, so the button is created before it is shown.
								ucSdkCreateFloatButton();
								ucSdkShowFloatButton();
								
								// The sid is read and handed to Lua inside a runnable on the GL
								// thread, rather than in this callback.
								mActivity.runOnGLThread(new Runnable() {
									@Override
									public void run() {
										String sid = UCGameSDK.defaultSDK().getSid();
										Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("platform_sdk_verify_uc_sid", sid);										
									}
								});
            				}
            				// Codes other than 0 and -10 are ignored, so a failed login without
            				// re-init leaves the game waiting.
            				if(code == -10) {
            					ucSdkInit(); //初始化失败时重新初始化
            				}
            			}
            		};
            		UCGameSDK.defaultSDK().login(mActivity, loginCallbackListener);
	    		} catch (UCCallbackListenerNullException e) {
	    			e.printStackTrace();
	    		}
			}
		});
	}

    /**
     * Called on the UI thread from sdk_exitGame. Only code -702 shuts the game down; any other
     * code leaves it running.
     */
    private void ucSdkExit() {
    	UCGameSDK.defaultSDK().exitSDK(mActivity, new UCCallbackListener<String>() {
			public void callback(int code, String msg) {
				if (-702 == code) {
					//确认退出
					ucSdkDestoryFloatButton();
					// SdkInterface.onDestroy runs before the process ends with exit status 0.
					SdkInterface.onDestroy();
	            	System.exit(0);
				}
			}
		});
    }
    
    /**
     * A null-listener exception from logout is ignored.
     */
    private void ucSdkLogout() {
    	try {
			UCGameSDK.defaultSDK().logout();
		} catch (UCCallbackListenerNullException e) {
		}
    }
    
    /**
     * Called from the login success path. Both creation exceptions are printed and otherwise
     * ignored.
     */
    private void ucSdkCreateFloatButton() {
    	mActivity.runOnUiThread(new Runnable() {
			public void run() {
		    	try {
		    		UCGameSDK.defaultSDK().createFloatButton(mActivity,
		    				new UCCallbackListener<String>() {
		    					@Override
		    					public void callback(int statuscode, String data) {
		    						Log.d("SelectServerActivity`floatButton Callback", "statusCode == " + statuscode + "  data == " + data);
		    					}
		    				});
		    	} catch (UCCallbackListenerNullException e) {
		    		e.printStackTrace();
		    	} catch (UCFloatButtonCreateException e) {
		    		e.printStackTrace();
		    	}
			}
		});
    }
    
    private void ucSdkShowFloatButton() {
    	mActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {
			    	UCGameSDK.defaultSDK().showFloatButton(mActivity, 0.0, 50.0, true);
			    } catch (UCCallbackListenerNullException e) {
			    	e.printStackTrace();
			    }
			}
		});
    }
    
    /**
     * Posted to the UI thread because it is called from SDK callbacks and from the exit path.
     */
    private void ucSdkDestoryFloatButton() {
    	mActivity.runOnUiThread(new Runnable() {
			public void run() {
				UCGameSDK.defaultSDK().destoryFloatButton(mActivity);
			}
		});
    }
    
    private void ucSdkPay(int amount) {
    	// 1.创建支付信息对象
    	PaymentInfo pInfo = new PaymentInfo();
    	// The custom info has the form serverId:rechargeType:roleId; for example, server 3, type 1
    	// and role "1001" give "3:1:1001".
    	String customInfo = String.format("%d:%d:%s", SdkInterface.get_server_id(), SdkInterface.get_recharge_type(), SdkInterface.get_role_id());
    	pInfo.setCustomInfo(customInfo);
    	pInfo.setRoleId(SdkInterface.get_role_id());
    	pInfo.setRoleName(SdkInterface.get_role_name());
    	
		if(amount > 0){
			//大于0时设置充值金额
			pInfo.setAmount(amount);
		}
			
    	// 2.调用UCGameSDK充值
    	try { 
    		// The order result is delivered to the shared payResultListener field, not to a
    		// listener created for each call.
    		UCGameSDK.defaultSDK().pay(mActivity.getApplicationContext(), pInfo, payResultListener);
    	} catch (UCCallbackListenerNullException e) {
    		
    	}
    }
    
    private UCCallbackListener<OrderInfo> payResultListener = new UCCallbackListener<OrderInfo>() {
    	// 购买结束回调
		@Override
		public void callback(int statudcode, OrderInfo orderInfo) {
		}
	};

    /**
     * Code -11 re-runs login and -10 re-runs init. Other codes do nothing, and any exception from
     * entering the user center is printed.
     */
    private void ucSdkEnterUserCenter() {
    	 try {
			UCGameSDK.defaultSDK().enterUserCenter(mActivity.getApplicationContext(), new UCCallbackListener<String>(){
				 
				@Override
				public void callback( int statuscode,String data) {
					
					switch( statuscode ) {
					case  -11:{
						ucSdkLogin();
						break;
					}
				
					case  -10:{
						ucSdkInit();
						break;
					}
			
					default:{
						break;
					}
				}
			}
		});
  } catch (Exception e) {
	e.printStackTrace();
  }
 }
}
