/*
 * Stand-in for TalkingData game statistics, which no registry serves; only what the game calls. It
 * records what it is told on the device and logs it; it sends nothing to a server.
 */
package com.tendcloud.tenddata;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class TDGAAccount {
	public enum AccountType {
		ANONYMOUS, REGISTERED, SINA_WEIBO, QQ, QQ_WEIBO, ND91, TYPE1
	}

	private static final Map<String, TDGAAccount> sAccounts = new HashMap<String, TDGAAccount>();

	private final String mAccountId;
	private AccountType mAccountType = AccountType.ANONYMOUS;
	private String mAccountName;
	private int mLevel;

	private TDGAAccount(String accountId) {
		mAccountId = accountId;
	}

	public static synchronized TDGAAccount setAccount(String accountId) {
		TDGAAccount account = sAccounts.get(accountId);
		if (account == null) {
			account = new TDGAAccount(accountId);
			sAccounts.put(accountId, account);
		}
		account.log();
		return account;
	}

	public void setAccountType(AccountType accountType) {
		mAccountType = accountType;
		log();
	}

	public void setAccountName(String accountName) {
		mAccountName = accountName;
		log();
	}

	public void setLevel(int level) {
		mLevel = level;
		log();
	}

	private void log() {
		Log.d(TalkingDataGA.TAG, "account " + mAccountId + ": type=" + mAccountType + ", name=" + mAccountName + ", level=" + mLevel);
	}
}
