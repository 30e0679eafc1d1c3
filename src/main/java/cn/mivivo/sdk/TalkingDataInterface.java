/*
 * Forwards statistics calls to the TalkingData game analytics SDK. Every method does nothing until
 * init has run, and init acts only on its first call. set_account_type, set_user_name and
 * set_user_level use the account stored by set_account_id, so set_account_id must run first.
 */
package cn.mivivo.sdk;

import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TDGAVirtualCurrency;
import com.tendcloud.tenddata.TalkingDataGA;

import org.cocos2dx.lib.Cocos2dxActivity;

public class TalkingDataInterface extends StatInterface {
	private TDGAAccount mTdgaAccount = null;
	private boolean mInitialized = false;
	
	public TalkingDataInterface(Cocos2dxActivity act) {
		super(act);
	}
	
	public void init(String appId, String channelId) {
		if(!mInitialized) {
			mInitialized = true;
			TalkingDataGA.init(mActivity, appId, channelId);
		}
	}
	
	public void set_account_id(String accountId) {
		if(mInitialized) {
			// Without this stored account, the later account calls would throw
			// NullPointerException.
			mTdgaAccount = TDGAAccount.setAccount(accountId);
		}
	}
	
	public void set_account_type(int type) {
		if(mInitialized) {
			// Codes not listed here, such as 6 to 10 or 12, fall back to ANONYMOUS.
			TDGAAccount.AccountType accType = TDGAAccount.AccountType.ANONYMOUS;
			if(type == 0) {
				accType = TDGAAccount.AccountType.ANONYMOUS;
			}else if(type == 1) {
				accType = TDGAAccount.AccountType.REGISTERED;
			}else if(type == 2) {
				accType = TDGAAccount.AccountType.SINA_WEIBO;
			}else if(type == 3) {
				accType = TDGAAccount.AccountType.QQ;
			}else if(type == 4) {
				accType = TDGAAccount.AccountType.QQ_WEIBO;
			}else if(type == 5) {
				accType = TDGAAccount.AccountType.ND91;
			}else if(type == 11) {
				accType = TDGAAccount.AccountType.TYPE1;
			}
	
			mTdgaAccount.setAccountType(accType);
		}
	}
	
	public void set_user_name(String userName) {
		if(mInitialized) {
			mTdgaAccount.setAccountName(userName);
		}
	}
	
	public void set_user_level(int level) {
		if(mInitialized) {
			mTdgaAccount.setLevel(level);
		}
	}
	
	public void pay_statistics(String orderId, String iapId, int amount,  String currencyType, int virtualCurrencyAmount, String paymentType) {
		if(mInitialized) {
			// Request and success are reported back to back under the same orderId, so each call
			// counts as a completed charge.
			TDGAVirtualCurrency.onChargeRequest(orderId, iapId, amount, currencyType, virtualCurrencyAmount, paymentType);
			TDGAVirtualCurrency.onChargeSuccess(orderId);
		}
	}
	
	public void onPause() {
		if(mInitialized) {
			TalkingDataGA.onPause(mActivity);
		}
	}
	
	public void onResume() {
		if(mInitialized) {
			TalkingDataGA.onResume(mActivity);
		}
	}
}
