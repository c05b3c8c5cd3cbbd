/*
 * Stand-in for Amazon's in-app purchasing SDK (a billing service, not rebuilt). A purchase request
 * is answered on the main thread to the registered observer: FAILED, as the user did not pay,
 * unless a test's own call to markPaid() marked that SKU paid, then SUCCESSFUL with its Receipt.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class PurchasingManager {
	private static final Set<String> paid = new HashSet<String>();
	private static BasePurchasingObserver observer;
	private static int requests;

	public static synchronized void markPaid(String sku) {
		paid.add(sku);
	}

	public static synchronized void registerObserver(BasePurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
	}

	public static synchronized String initiatePurchaseRequest(final String sku) {
		final String requestId = String.valueOf(++requests);
		final BasePurchasingObserver answered = observer;
		final PurchaseResponse response = paid.contains(sku)
				? new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, new Receipt(sku))
				: new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.FAILED, null);
		if (answered != null)
			new Handler(Looper.getMainLooper()).post(() -> answered.onPurchaseResponse(response));
		return requestId;
	}
}
