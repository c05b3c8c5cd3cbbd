/*
 * Stand-in for the Market's billing service (com.android.vending), which isn't rebuilt. It says
 * billing is supported and answers each purchase request as a user who did not pay: a RESPONSE_CODE
 * broadcast with RESULT_USER_CANCELED. Only an item that a test's own call to markPaid() marked
 * paid gets RESULT_OK and a PURCHASE_STATE_CHANGED broadcast with the order PURCHASED (unsigned).
 */
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class MarketStandIn extends IMarketBillingService.Stub {
	private static final int RESULT_OK = 0, RESULT_USER_CANCELED = 1, RESULT_DEVELOPER_ERROR = 5;
	private static final AtomicLong requestIds = new AtomicLong();
	private final Context context;
	private final Set<String> paid = new HashSet<String>();

	public MarketStandIn(Context context) {
		this.context = context;
	}

	public void markPaid(String sku) {
		paid.add(sku);
	}

	@Override
	public Bundle sendBillingRequest(Bundle request) {
		Bundle answer = new Bundle();
		String method = request.getString("BILLING_REQUEST");
		if ("CHECK_BILLING_SUPPORTED".equals(method)) {
			answer.putInt("RESPONSE_CODE", RESULT_OK);
		} else if ("REQUEST_PURCHASE".equals(method)) {
			long id = requestIds.incrementAndGet();
			String sku = request.getString("ITEM_ID");
			String packageName = request.getString("PACKAGE_NAME");
			boolean bought = paid.contains(sku);
			answer.putInt("RESPONSE_CODE", RESULT_OK);
			answer.putLong("REQUEST_ID", id);
			context.sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").setPackage(packageName)
					.putExtra("request_id", id).putExtra("response_code", bought ? RESULT_OK : RESULT_USER_CANCELED));
			if (bought)
				context.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").setPackage(packageName)
						.putExtra("inapp_signed_data", order(packageName, sku, request.getString("DEVELOPER_PAYLOAD"))));
		} else {
			answer.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
		}
		return answer;
	}

	private static String order(String packageName, String sku, String payload) {
		try {
			JSONObject order = new JSONObject().put("packageName", packageName).put("productId", sku)
					.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0).put("developerPayload", payload);
			return new JSONObject().put("orders", new JSONArray().put(order)).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
