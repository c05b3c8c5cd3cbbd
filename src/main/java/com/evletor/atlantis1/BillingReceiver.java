/*
 * Dispatches on the intent's action. The other action passes the signed data on unparsed, and any
 * unknown action is ignored.
 */
package com.evletor.atlantis1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the Market's broadcasts that follow a request and hands them to BillingService. */
public class BillingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Consts.ACTION_RESPONSE_CODE.equals(action)) {
			// A missing code falls back to RESULT_ERROR's number. A missing request id gives -1,
			// which no sent request ever has, so that answer is dropped.
			int code = intent.getIntExtra(Consts.INAPP_RESPONSE_CODE, Consts.ResponseCode.RESULT_ERROR.ordinal());
			BillingService.checkResponseCode(intent.getLongExtra(Consts.INAPP_REQUEST_ID, -1), Consts.ResponseCode.valueOf(code));
		} else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
			BillingService.purchaseStateChanged(intent.getStringExtra(Consts.INAPP_SIGNED_DATA));
		}
	}
}
