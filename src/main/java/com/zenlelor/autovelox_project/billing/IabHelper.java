package com.zenlelor.autovelox_project.billing;

import android.content.Context;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's client of the Play billing service: whether billing is supported, the purchase flow
 * for a product id and the owned purchases.
 */
public class IabHelper {

	/**
	 * Stored in the databases by ordinal, so the order stays.
	 */
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED;

		/**
		 * An index outside 0 to 2 throws. For example, 1 gives CANCELED.
		 */
		public static PurchaseState valueOf(int index) {
			return values()[index];
		}
	}

	public static class Purchase {
		public final String orderId;
		public final String sku;
		public final PurchaseState state;
		public final long purchaseTime;
		public final String developerPayload;

		Purchase(String json) throws JSONException {
			JSONObject o = new JSONObject(json);
			orderId = o.optString("orderId");
			// A missing productId throws JSONException, and queryPurchases then skips that entry.
			// The optional fields read as "" or 0.
			sku = o.getString("productId");
			// A missing purchaseState reads as 0, which is PURCHASED.
			state = PurchaseState.valueOf(o.optInt("purchaseState"));
			purchaseTime = o.optLong("purchaseTime");
			developerPayload = o.optString("developerPayload");
		}
	}

	private final String packageName;

	public IabHelper(Context ctx) {
		packageName = ctx.getPackageName();
	}

	public boolean isBillingSupported() {
		return InAppBillingService.isBillingSupported(packageName) == InAppBillingService.BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * Runs the purchase flow for sku; the completed purchase, or null when none was made.
	 */
	public Purchase launchPurchaseFlow(String sku, String developerPayload) {
		if (InAppBillingService.purchase(packageName, sku, developerPayload) != InAppBillingService.BILLING_RESPONSE_RESULT_OK) {
			return null;
		}
		// The purchase is found by reading the owned list again; the first entry with this sku
		// wins.
		for (Purchase p : queryPurchases()) {
			if (p.sku.equals(sku))
				return p;
		}
		return null;
	}

	public List<Purchase> queryPurchases() {
		List<Purchase> res = new ArrayList<Purchase>();
		Bundle owned = InAppBillingService.getPurchases(packageName);
		// A failed query gives an empty list rather than an error.
		if (owned.getInt(InAppBillingService.RESPONSE_CODE) != InAppBillingService.BILLING_RESPONSE_RESULT_OK)
			return res;
		// Entries that do not parse are logged and skipped, and the rest are kept.
		for (String json : owned.getStringArrayList(InAppBillingService.INAPP_PURCHASE_DATA_LIST)) {
			try {
				res.add(new Purchase(json));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return res;
	}
}
