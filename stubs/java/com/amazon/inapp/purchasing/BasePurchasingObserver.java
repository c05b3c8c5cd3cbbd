/* Stand-in for Amazon's in-app purchasing SDK: the observer that PurchasingManager answers. */
package com.amazon.inapp.purchasing;

import android.content.Context;

public class BasePurchasingObserver {

	public BasePurchasingObserver(Context context) {
	}

	public void onItemDataResponse(ItemDataResponse itemDataResponse) {
	}

	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
	}
}
