/*
 * Stand-in for TalkingData game statistics, which no registry serves; only what the game calls. It
 * records what it is told on the device and logs it; it sends nothing to a server.
 */
package com.tendcloud.tenddata;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class TDGAVirtualCurrency {
	private static final Map<String, String> sChargeRequests = new HashMap<String, String>();

	public static synchronized void onChargeRequest(String orderId, String iapId, double currencyAmount, String currencyType,
			double virtualCurrencyAmount, String paymentType) {
		String request = "iapId=" + iapId + ", amount=" + currencyAmount + " " + currencyType + ", virtualCurrency="
				+ virtualCurrencyAmount + ", paymentType=" + paymentType;
		sChargeRequests.put(orderId, request);
		Log.d(TalkingDataGA.TAG, "charge request " + orderId + ": " + request);
	}

	public static synchronized void onChargeSuccess(String orderId) {
		String request = sChargeRequests.remove(orderId);
		if (request != null) {
			Log.d(TalkingDataGA.TAG, "charge completed " + orderId + ": " + request);
		}
	}
}
