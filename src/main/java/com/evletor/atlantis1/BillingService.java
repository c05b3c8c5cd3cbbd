package com.evletor.atlantis1;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Client of the Market's in-app billing service: binds it, sends it requests, and hands the answers
 * that the Market broadcasts afterwards (through BillingReceiver) to ResponseHandler.
 */
public class BillingService implements ServiceConnection {
	private static final String TAG = "BillingService";

	// Requests the Market took, by request id, until its RESPONSE_CODE broadcast for them
	private static final HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();
	// Requests waiting for the Market to be bound
	private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
	private IMarketBillingService mService;
	private Context mContext;

	abstract class BillingRequest {

		// Runs the request now if the Market is bound, else binds it and runs the request once connected
		boolean runRequest() {
			if (runIfConnected())
				return true;
			if (bindToMarketBillingService()) {
				mPendingRequests.add(this);
				return true;
			}
			return false;
		}

		boolean runIfConnected() {
			if (mService == null)
				return false;
			try {
				long requestId = run();
				if (requestId >= 0) {
					synchronized (mSentRequests) {
						mSentRequests.put(requestId, this);
					}
				}
				return true;
			} catch (RemoteException e) {
				Log.w(TAG, "billing service crashed");
				mService = null;
				return false;
			}
		}

		Bundle send(String method, Bundle extras) throws RemoteException {
			Bundle request = new Bundle(extras);
			request.putString("BILLING_REQUEST", method);
			request.putInt("API_VERSION", 1);
			request.putString("PACKAGE_NAME", mContext.getPackageName());
			return mService.sendBillingRequest(request);
		}

		void responseCodeReceived(Consts.ResponseCode responseCode) {
		}

		// Sends the request; returns its request id, or -1 when no broadcast is to follow
		abstract long run() throws RemoteException;
	}

	class CheckBillingSupported extends BillingRequest {
		@Override
		long run() throws RemoteException {
			int code = send("CHECK_BILLING_SUPPORTED", Bundle.EMPTY).getInt("RESPONSE_CODE");
			ResponseHandler.checkBillingSupportedResponse(code == Consts.ResponseCode.RESULT_OK.ordinal());
			return -1;
		}
	}

	public class RequestPurchase extends BillingRequest {
		public final String mProductId;
		public final String mDeveloperPayload;

		public RequestPurchase(String productId, String developerPayload) {
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}

		@Override
		long run() throws RemoteException {
			Bundle extras = new Bundle();
			extras.putString("ITEM_ID", mProductId);
			if (mDeveloperPayload != null)
				extras.putString("DEVELOPER_PAYLOAD", mDeveloperPayload);
			return send("REQUEST_PURCHASE", extras).getLong("REQUEST_ID", -1);
		}

		@Override
		void responseCodeReceived(Consts.ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	public class RestoreTransactions extends BillingRequest {
		@Override
		long run() throws RemoteException {
			return send("RESTORE_TRANSACTIONS", Bundle.EMPTY).getLong("REQUEST_ID", -1);
		}

		@Override
		void responseCodeReceived(Consts.ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	public void setContext(Context context) {
		mContext = context;
	}

	// False when the Market can't be bound; its answer reaches the observer's onBillingSupported
	public boolean checkBillingSupported() {
		return new CheckBillingSupported().runRequest();
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		return new RequestPurchase(productId, developerPayload).runRequest();
	}

	public void unbind() {
		try {
			mContext.unbindService(this);
		} catch (IllegalArgumentException e) {
			// never bound
		}
	}

	private boolean bindToMarketBillingService() {
		try {
			Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE);
			return mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			Log.e(TAG, "Security exception: " + e);
			return false;
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = IMarketBillingService.Stub.asInterface(service);
		BillingRequest request;
		while ((request = mPendingRequests.poll()) != null) {
			if (!request.runIfConnected())
				Log.w(TAG, "request dropped: no billing service");
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mService = null;
	}

	// The Market's RESPONSE_CODE broadcast for the request it took under that id
	static void checkResponseCode(long requestId, Consts.ResponseCode responseCode) {
		BillingRequest request;
		synchronized (mSentRequests) {
			request = mSentRequests.remove(requestId);
		}
		if (request != null)
			request.responseCodeReceived(responseCode);
	}

	// The Market's PURCHASE_STATE_CHANGED broadcast: the state of each order in its data
	static void purchaseStateChanged(String signedData) {
		try {
			JSONArray orders = new JSONObject(signedData).getJSONArray("orders");
			for (int i = 0; i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				ResponseHandler.purchaseResponse(Consts.PurchaseState.valueOf(order.getInt("purchaseState")),
						order.getString("productId"), order.getLong("purchaseTime"), order.optString("developerPayload", null));
			}
		} catch (JSONException e) {
			Log.e(TAG, "unreadable purchase state: " + e.getMessage());
		}
	}
}
