/*
 * Stand-in for the Google Play in-app billing service (a billing service, not rebuilt here).
 * It answers unpaid: nothing is owned and every purchase attempt ends unpurchased. Only a test's
 * own call (setOwnedForTest, setBillingSupportedForTest) may change that; no app code calls them.
 */
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class InAppBillingService {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";

	private static boolean billingSupported = true;
	private static final Map<String, String> owned = new LinkedHashMap<String, String>();

	private InAppBillingService() {
	}

	public static int isBillingSupported(String packageName) {
		return billingSupported ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
	}

	/**
	 * A purchase attempt: no payment can be made here, so it ends as cancelled (or already owned).
	 */
	public static synchronized int purchase(String packageName, String sku, String developerPayload) {
		if (!billingSupported)
			return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
		return owned.containsKey(sku) ? BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED : BILLING_RESPONSE_RESULT_USER_CANCELED;
	}

	/**
	 * The owned purchases, one JSON purchase record each.
	 */
	public static synchronized Bundle getPurchases(String packageName) {
		Bundle b = new Bundle();
		b.putInt(RESPONSE_CODE, billingSupported ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
		// Only the data list is filled here; the Play Billing getPurchases bundle also carries
		// item and signature lists.
		b.putStringArrayList(INAPP_PURCHASE_DATA_LIST, new ArrayList<String>(owned.values()));
		return b;
	}

	/** For tests only: marks sku owned, bought at purchaseTime (ms). */
	public static synchronized void setOwnedForTest(String sku, long purchaseTime) {
		try {
			owned.put(sku, new JSONObject().put("orderId", "TEST." + sku).put("productId", sku)
					.put("purchaseState", 0).put("purchaseTime", purchaseTime).put("developerPayload", "").toString());
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/** For tests only: billing unsupported on this device when false. */
	public static synchronized void setBillingSupportedForTest(boolean supported) {
		billingSupported = supported;
	}

	/** For tests only: back to unpaid and supported. */
	public static synchronized void resetForTest() {
		owned.clear();
		billingSupported = true;
	}
}
