/* Stand-in for Amazon's in-app purchasing SDK: the receipt of a paid SKU. */
package com.amazon.inapp.purchasing;

public class Receipt {
	private final String sku;

	Receipt(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
