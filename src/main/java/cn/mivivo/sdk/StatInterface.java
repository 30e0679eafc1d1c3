/*
 * No-op base for statistics reporting tied to a Cocos2dx activity; every method is empty, and
 * TalkingDataInterface overrides each of them to forward the calls to TalkingData.
 */
package cn.mivivo.sdk;

import org.cocos2dx.lib.Cocos2dxActivity;

public class StatInterface {
	protected Cocos2dxActivity mActivity = null;
	
	public StatInterface(Cocos2dxActivity act) {
		mActivity = act;
	}
	
	public void init(String appId, String channelId) {
	}
	
	public void set_account_id(String id) {
	}
	
	public void set_account_type(int type) { 
	}
	
	public void set_user_name(String userName) {
	}
	
	public void set_user_level(int level) {
	}
	
	public void pay_statistics(String orderId, String iapId, int amount,  String currencyType, int virtualCurrencyAmount, String paymentType) {
	}
	
	public void onPause() {
	}
	
	public void onResume() {
	}
}
