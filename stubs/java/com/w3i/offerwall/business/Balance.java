/* Stand-in for the W3i offer wall SDK's balance: an amount owed in one currency. */
package com.w3i.offerwall.business;

public class Balance {
	private final String externalCurrencyId;
	private final String amount;

	public Balance(String externalCurrencyId, String amount) {
		this.externalCurrencyId = externalCurrencyId;
		this.amount = amount;
	}

	public String getExternalCurrencyId() { return externalCurrencyId; }
	public String getAmount() { return amount; }
}
