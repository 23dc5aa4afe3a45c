// A stand-in for the in-app billing helper library, which cannot be had here: there is no store to
// talk to, so it answers unpaid. Setup succeeds, nothing is owned and every purchase flow fails.
// Only a test's own call (markOwned, listProduct) makes a SKU owned or gives a product details.
package org.zalnevex.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listener callbacks are posted to the main looper, as a store would deliver them, so they never
 * run inside the caller's own call.
 */
public class IabHelper {

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	protected static final int RESULT_OK = 0;
	protected static final int RESULT_BILLING_UNAVAILABLE = 3;
	protected static final int RESULT_ERROR = 6;

	/** SKUs a test marked owned. */
	protected static final Set<String> ownedSkus = ConcurrentHashMap.newKeySet();
	/** Product JSON by SKU, for the products a test listed. */
	protected static final Map<String, String> productJsons = new ConcurrentHashMap<String, String>();

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	protected Handler handler = new Handler(Looper.getMainLooper());

	public IabHelper(Context context, String base64PublicKey) {
	}

	/** For tests only: the store reports this SKU as owned from now on. */
	public static void markOwned(String sku) {
		ownedSkus.add(sku);
	}

	/** For tests only: the store gives details for this SKU from now on. */
	public static void listProduct(String sku, String description, String price) {
		Map<String, String> node = new HashMap<String, String>();
		node.put("productId", sku);
		node.put("type", ITEM_TYPE_INAPP);
		node.put("price", price);
		node.put("description", description);
		productJsons.put(sku, new JSONObject(node).toString());
	}

	/** For tests only: nothing owned, nothing listed. */
	public static void reset() {
		ownedSkus.clear();
		productJsons.clear();
	}

	public void enableDebugLogging(boolean enable, String tag) {
		// Nothing is logged here.
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onIabSetupFinished(new IabResult(RESULT_OK, "Setup successful"));
			}
		});
	}

	public void queryInventoryAsync(boolean querySkuDetails, final QueryInventoryFinishedListener listener) {
		final Inventory inventory = new Inventory();
		IabResult result = new IabResult(RESULT_OK, "Inventory refresh successful");
		try {
			for (String sku : ownedSkus) {
				Map<String, String> node = new HashMap<String, String>();
				node.put("productId", sku);
				inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, new JSONObject(node).toString(), ""));
			}
		} catch (JSONException ex) {
			result = new IabResult(RESULT_ERROR, "Bad purchase data: " + ex);
		}
		final IabResult finalResult = result;
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryInventoryFinished(finalResult, inventory);
			}
		});
	}

	/** Runs on the caller's thread and adds details only for the listed products among skus. */
	public void querySkuDetails(String itemType, Inventory inventory, List<String> skus) throws JSONException {
		for (String sku : skus) {
			String json = productJsons.get(sku);
			if (json != null) inventory.addSkuDetails(new SkuDetails(itemType, json));
		}
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, final OnIabPurchaseFinishedListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onIabPurchaseFinished(new IabResult(RESULT_BILLING_UNAVAILABLE, "Billing unavailable here"), null);
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onConsumeFinished(purchase, new IabResult(RESULT_OK, "Successful consume"));
			}
		});
	}

	public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
		final List<IabResult> results = new ArrayList<IabResult>();
		for (int i = 0; i < purchases.size(); i++) {
			results.add(new IabResult(RESULT_OK, "Successful consume"));
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onConsumeMultiFinished(purchases, results);
			}
		});
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/** Drops the callbacks not yet delivered. */
	public void dispose() {
		handler.removeCallbacksAndMessages(null);
	}
}
