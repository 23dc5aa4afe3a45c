/*
 * Wraps IabHelper: the constructor starts setup, and on success it queries the owned inventory.
 * Owned non-consumable items are reported to the listener at once, and consumable items are
 * consumed first, after which setup is marked finished. makePurchase records a single pending SKU
 * and launches the purchase flow once setup has finished. A single IabListeners object receives
 * every asynchronous callback and shares currentPurchasedSku, progressDialog and the two
 * initialization flags with the outer class.
 */
package org.zalnevex.billing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.zalnevex.billing.util.IabHelper;
import org.zalnevex.billing.util.IabResult;
import org.zalnevex.billing.util.Inventory;
import org.zalnevex.billing.util.Purchase;
import org.zalnevex.billing.util.SkuDetails;

class BillingHelperImpl extends BillingHelper {

	/**
	 * SKU details are queried in batches of at most this size; for example, 45 SKUs give batches
	 * of 20, 20 and 5.
	 */
	protected static final int MAX_SKU_FOR_QUERY = 20;
	
	protected String currentPurchasedSku;
	protected Activity currentActivityForPurchase;
	protected IabHelper iabHelper;
	protected IabListeners iabListeners;
	protected ProgressDialog progressDialog;
	protected boolean initializationFinished;
	protected boolean initializationFailed;
	
	/**
	 * Default constructor.
	 * 
	 * @param context Application context, activity or service.
	 * @param base64PublicKey Your application's public key, encoded in base64.
	 */
	public BillingHelperImpl(Context context, String base64PublicKey, boolean debugEnabled, String debugTag, final BillingListener billingListener) {
		super(context, debugEnabled, debugTag, billingListener);

		// If that package is installed, setup is reported as failed; initializationFailed is never
		// cleared, so makePurchase refuses purchases from then on even though setup below still
		// runs.
		if(isPackageExists("cc.cz.madkite.freedom")) {
			onSetupFailed(String.format(billingListener.getProblemSettingInAppBillingMessage(), "internal error"));
		}

		iabListeners = new IabListeners();
		iabHelper = new IabHelper(context, base64PublicKey);
		iabHelper.enableDebugLogging(debugEnabled, debugTag);
		iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				// A null result counts as a failure, and String.valueOf turns it into "null" in
				// the message.
				if (result == null || !result.isSuccess()) { // failed
					onSetupFailed(String.format(billingListener.getProblemSettingInAppBillingMessage(), String.valueOf(result)));
				} else {
					// The inventory arrives at iabListeners.onQueryInventoryFinished, which
					// decides when setup ends.
					iabHelper.queryInventoryAsync(false, iabListeners);
				}
			}
		});
	}
	
	/**
	 * Make purchase.
	 * 
	 * @param sku SKU to purchase
	 */
	public void makePurchase(Activity activity, String sku) {
		// Only one purchase can be pending; calls made while currentPurchasedSku is set are
		// silently ignored. A purchase requested before setup finishes is held here and later
		// launched by onSetupFinished.
		if(initializationFailed) {
			showToast(billingListener.getCantMakePurchaseMessage());
		} else if(currentPurchasedSku == null) { // if not started another purchase
			if(progressDialog == null) progressDialog = ProgressDialog.show(activity, "", billingListener.getMakingPurchaseMessage(), true, false);
			currentActivityForPurchase = activity;
			currentPurchasedSku = sku;
			if(initializationFinished) makePurchaseReal();
		}
	}
	
	public Map<String, SkuDetails> querySkuDetails(List<String> sku) {
		HashMap<String, SkuDetails> result = new HashMap<String, SkuDetails>();
		// Returns an empty map when the list is empty or setup has not finished.
		if(!sku.isEmpty() && initializationFinished) {
			Inventory inv = new Inventory();
			LinkedList<String> skusToQuery = new LinkedList<String>();
			int len = sku.size();
			for(int start = 0; start < len; start += MAX_SKU_FOR_QUERY) {
				skusToQuery.clear();
				// Null or empty SKUs are dropped but still count toward their batch of 20.
				for(int i = start, end = start + MAX_SKU_FOR_QUERY; i < end && i < len; i++) {
					String key = sku.get(i);
					if(key != null && key.length() != 0) {
						skusToQuery.add(key);
					} else if(debugEnabled) {
						Log.d(debugTag, "Invalid SKU to query: \"" + key + "\"");
					}
				}
				// A failing batch is only logged; later batches still run and add their details
				// into the same Inventory.
				try {
					if(debugEnabled) Log.d(debugTag, "SKUs to query: \"" + TextUtils.join("\", \"", skusToQuery) + "\"");
					iabHelper.querySkuDetails(IabHelper.ITEM_TYPE_INAPP, inv, skusToQuery); // will add details in inv
				} catch (Exception ex) {
					if(debugEnabled) Log.e(debugTag, "Exception: " + ex, ex);
				}
			}
			// The result is keyed by the caller's list entries, so duplicate SKUs collapse into
			// one entry.
			for(String key : sku) {
				SkuDetails value = inv.getSkuDetails(key);
				if(value != null) result.put(key, value);
			}
		}
		return result;
	}
	
	/**
	 * Activities should pass their <code>onActivityResult</code> here unless they don't need to make purchase.
	 *
	 * @param requestCode REQUEST_CODE should be used here
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false once iabHelper has been nulled by onDestroy or by a setup failure.
		return iabHelper != null && iabHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Make sure to call this from your activity in onDestroy().
	 */
	public void onDestroy() {
		if(iabHelper != null) {
			iabHelper.dispose();
			// Nulling the field makes later onDestroy or onActivityResult calls no-ops.
			iabHelper = null;
		}
	}
		
	protected void makePurchaseReal() {
		// With nothing to launch, the only work left is closing the progress dialog.
		if(!initializationFinished || currentPurchasedSku == null) {
			if(progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} else {
			String sku = currentPurchasedSku;
			// The pending SKU is cleared before launching, so a new makePurchase is accepted; the
			// dialog stays open until the purchase or consume callback closes it.
			currentPurchasedSku = null;
			try {
				iabHelper.launchPurchaseFlow(currentActivityForPurchase, sku, billingListener.getRequestCode(), iabListeners);
			} catch (Exception ex) {
				if(debugEnabled) Log.d(debugTag, "Exception: " + ex, ex);
				showToast(billingListener.getUnknownPurchaseErrorMessage());
			}
		}
	}
	
	protected void onSetupFailed(String message) {
		initializationFinished = false;
		initializationFailed = true;
		currentPurchasedSku = null;
		if(iabHelper != null) {
			iabHelper.dispose();
			iabHelper = null;
		}
		showToast(message);
		billingListener.onSetupFailed();
	}

	protected void onSetupFinished() {
		initializationFinished = true;
		billingListener.onSetupFinished();
		// Launches a purchase that was requested while setup was still running.
		if(currentPurchasedSku != null) {
			makePurchaseReal();
		}
	}
	
	protected boolean isPackageExists(String targetPackage) {
		boolean exist = true;
		try
		{
			// getPackageInfo throws when the package is absent, and any exception is treated as
			// absent.
			context.getPackageManager().getPackageInfo(targetPackage, PackageManager.GET_ACTIVITIES);
		}
		catch (Exception e)
		{
			exist = false;
		}
		return exist;
	}
		
	protected class IabListeners implements IabHelper.QueryInventoryFinishedListener, IabHelper.OnConsumeMultiFinishedListener, IabHelper.OnIabPurchaseFinishedListener, IabHelper.OnConsumeFinishedListener {

		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (result == null || result.isFailure()) {
				onSetupFailed(String.format(billingListener.getFailedToQueryInventoryMessage(), String.valueOf(result)));
			} else {
				LinkedList<Purchase> consumablePurchaseList = new LinkedList<Purchase>(); // list of all consumable purchases
				for(String key : inventory.getAllOwnedSkus()) {
					Purchase purchase = inventory.getPurchase(key);
					// Consumables are collected so that they are reported only after they have
					// been consumed.
					if(billingListener.isConsumable(key)) {
						consumablePurchaseList.add(purchase);
					} else {
						billingListener.onPurchaseFinished(purchase);
					}
				}
				if(consumablePurchaseList.isEmpty()) {
					onSetupFinished();
				} else {
					// Setup finishes in onConsumeMultiFinished once the consumption completes.
					iabHelper.consumeAsync(consumablePurchaseList, iabListeners);
				}
			}
		}
		
		@Override
		public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
			int len = purchases.size();
			// results are index-aligned with purchases; onSetupFinished runs afterwards even if
			// some items failed to consume.
			for(int i = 0; i < len; i++) {
				IabResult result = results.get(i);
				if (!result.isSuccess()) {
					showToast(String.format(billingListener.getErrorWhileConsumingMessage(), String.valueOf(result)));
				} else {
					billingListener.onPurchaseFinished(purchases.get(i));
				}
			}
			onSetupFinished();
		}

		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result.isFailure()) {
				if(progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				// Cancellations reported by either the helper or the store produce no toast.
				if (result.getResponse() != IabHelper.IABHELPER_USER_CANCELLED && result.getResponse() != IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED) { // no alert if user cancelled purchase
					showToast(String.format(billingListener.getErrorPurchasingMessage(), String.valueOf(result)));
				}
			} else if(billingListener.isConsumable(purchase.getSku())) { // consume the purchase first
				// The dialog stays open until onConsumeFinished, which delivers the purchase only
				// if consumption succeeds.
				iabHelper.consumeAsync(purchase, this);
			} else {
				if(progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				billingListener.onPurchaseFinished(purchase);
			}
		}

		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if(progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			if (!result.isSuccess()) {
				showToast(String.format(billingListener.getErrorWhileConsumingMessage(), String.valueOf(result)));
			} else {
				billingListener.onPurchaseFinished(purchase);
			}
		}
	}
}
