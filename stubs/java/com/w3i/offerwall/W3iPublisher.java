/*
 * Stand-in for the W3i offer wall publisher (an ad service, not rebuilt): it logs the offers it is
 * asked to show, tag "W3iPublisher", and hands the balances owed to the listener. Nothing is owed
 * unless a test's own call to owe() adds a balance.
 */
package com.w3i.offerwall;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.w3i.offerwall.business.Balance;

import java.util.ArrayList;
import java.util.List;

public class W3iPublisher {
	private static final List<Balance> owed = new ArrayList<Balance>();
	private final ApplicationInputs inputs;

	public W3iPublisher(Context context, ApplicationInputs inputs) {
		this.inputs = inputs;
		Log.i("W3iPublisher", "publisher " + inputs.appId + " " + inputs.applicationName + " " + inputs.packageName);
	}

	public static synchronized void owe(Balance balance) {
		owed.add(balance);
	}

	public void enableLogging(boolean enable) {
	}

	public void showOfferWall() {
		Log.i("W3iPublisher", "showOfferWall " + inputs.packageName);
	}

	public void showFeaturedOffer(Activity activity) {
		Log.i("W3iPublisher", "showFeaturedOffer " + inputs.packageName);
	}

	public void redeemCurrency(Activity activity, final W3iCurrencyListener listener) {
		final List<Balance> balances;
		synchronized (W3iPublisher.class) {
			balances = new ArrayList<Balance>(owed);
			owed.clear();
		}
		activity.runOnUiThread(() -> listener.onRedeem(balances));
	}
}
