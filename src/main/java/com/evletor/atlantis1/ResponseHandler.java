/*
 * Holds one observer at a time in a static field that is read under the class lock. Each answer is
 * dropped when no observer is registered; otherwise it is posted to that observer's Handler, so
 * callbacks run on the Handler's thread.
 */
package com.evletor.atlantis1;

/** Hands the Market's answers to the registered PurchaseObserver, on the observer's Handler. */
public class ResponseHandler {
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	/**
	 * Clears the field only when the caller is the current observer, so an older observer
	 * unregistering cannot remove a newer registration.
	 */
	public static synchronized void unregister(PurchaseObserver observer) {
		if (sPurchaseObserver == observer)
			sPurchaseObserver = null;
	}

	private static synchronized PurchaseObserver observer() {
		return sPurchaseObserver;
	}

	public static void checkBillingSupportedResponse(final boolean supported) {
		// Read once into a local, so the posted callback reaches the observer registered now, even
		// if it is replaced before the Handler runs it.
		final PurchaseObserver observer = observer();
		if (observer != null)
			observer.post(() -> observer.onBillingSupported(supported));
	}

	public static void responseCodeReceived(final BillingService.RequestPurchase request, final Consts.ResponseCode responseCode) {
		final PurchaseObserver observer = observer();
		if (observer != null)
			observer.post(() -> observer.onRequestPurchaseResponse(request, responseCode));
	}

	public static void responseCodeReceived(final BillingService.RestoreTransactions request, final Consts.ResponseCode responseCode) {
		final PurchaseObserver observer = observer();
		if (observer != null)
			observer.post(() -> observer.onRestoreTransactionsResponse(request, responseCode));
	}

	public static void purchaseResponse(final Consts.PurchaseState purchaseState, final String productId, final long purchaseTime, final String developerPayload) {
		final PurchaseObserver observer = observer();
		if (observer != null)
			observer.post(() -> observer.onPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload));
	}
}
