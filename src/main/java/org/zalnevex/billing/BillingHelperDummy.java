/*
 * Simulates billing without contacting the store. The constructor posts a task to the main looper
 * that replays the listener's dummy inventory as finished purchases and then reports setup
 * finished. Purchases and SKU detail queries are built only from the listener's DummyInfo entries,
 * while activity results and destroy are ignored.
 */
package org.zalnevex.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.zalnevex.billing.util.Purchase;
import org.zalnevex.billing.util.SkuDetails;

class BillingHelperDummy extends BillingHelper {

	protected Handler handler;
	
	public BillingHelperDummy(Context context, String base64PublicKey, boolean debugEnabled, String debugTag, final BillingListener billingListener) {
		super(context, debugEnabled, debugTag, billingListener);
		
		// The handler runs on the context's main looper, so the posted tasks run on the main
		// thread after the constructor has returned.
		handler = new Handler(context.getMainLooper());
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				Map<String, DummyInfo> inventory = billingListener.queryDummyInventory();
				// A null inventory or a null entry is skipped, and onSetupFinished fires only
				// after every non-null entry has been replayed.
				if(inventory != null) for(Map.Entry<String, DummyInfo> entry : inventory.entrySet()) {
					if(entry.getValue() != null) {
						makePurchaseReal(entry.getKey(), entry.getValue());
					}
				}
				billingListener.onSetupFinished();
			}
		});
	}

	@Override
	public void makePurchase(Activity activity, final String sku) {
		// The DummyInfo is looked up at call time, but the purchase is delivered later through the
		// handler; a null info produces the unknown-error toast instead.
		final DummyInfo info =  billingListener.getDummyInfo(sku);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(info == null) {
					showToast(billingListener.getUnknownPurchaseErrorMessage());
				} else {
					makePurchaseReal(sku, info);
				}
			}
		});
	}
	
	protected void makePurchaseReal(String sku, DummyInfo info) {
		Purchase purchase = newPurchaseObject(sku, info.itemType, info.purchasedOrderId, info.purchasedPurchaseToken, info.purchasedDeveloperPayload);
		// newPurchaseObject returns null when building the JSON throws, and in that case the
		// listener is not called.
		if(purchase != null) billingListener.onPurchaseFinished(purchase);
	}
	
	@Override
	public Map<String, SkuDetails> querySkuDetails(List<String> sku) {
		HashMap<String, SkuDetails> result = new HashMap<String, SkuDetails>();
		for(String key : sku) {
			DummyInfo info = billingListener.getDummyInfo(key);
			// SKUs with no DummyInfo are left out, so the map can hold fewer entries than the
			// list.
			if(info != null) {
				try {
					JSONObject node = new JSONObject();
					node.put("productId", key);
					node.put("type", info.itemType);
					node.put("price", info.price);
					node.put("title", info.title);
					node.put("description", info.description);
					result.put(key, new SkuDetails(info.itemType, node.toString()));
				} catch (Exception ex) {
					if(debugEnabled) Log.e(debugTag, "Exception: " + ex, ex);
				}
			}
		}
		return result;
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent result) {
		// Returning false tells the caller that the result was not consumed here.
		return false; // do nothing for Dummy billing helper
	}
	
	@Override
	public void onDestroy() {
		// do nothing for Dummy billing helper
	}
}
