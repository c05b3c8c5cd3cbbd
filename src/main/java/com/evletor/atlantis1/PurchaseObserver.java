package com.evletor.atlantis1;

import android.app.Activity;
import android.os.Handler;

/** Observer of the Market's answers: ResponseHandler runs each callback on the observer's Handler. */
public abstract class PurchaseObserver {
	private final Handler mHandler;

	// The activity would start the Market's checkout page; the Market here answers without one.
	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);

	void post(Runnable callback) {
		mHandler.post(callback);
	}
}
