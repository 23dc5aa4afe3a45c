package org.zalnevex.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.zalnevex.billing.util.Purchase;
import org.zalnevex.billing.util.SkuDetails;

/**
 * Base for the real and dummy billing helpers. Create one through newInstance, which picks the
 * subclass from createDummyInstance.
 */
public abstract class BillingHelper {

    public interface BillingListener {
			
		/**
		 * Called when in-app billing initialized.
		 */
		void onSetupFinished();
		
		/**
		 * Called if in-app billing initialization failed.
		 */
		void onSetupFailed();
		
		/**
		 * Request code used to making purchase (activity has to pass it to {@link BillingHelper#onActivityResult(int, int, Intent)} to handle purchase result.
		 * 
		 * Should be different from other <code>REQUEST_CODE</code>.
		 */
		int getRequestCode();
		
		/**
		 * Callback after making a purchase.
		 */
		void onPurchaseFinished(Purchase purchase);
		
		/**
		 * Dummy inventory of already purchased items, used by {@link BillingHelperDummy} on setup.
		 */
		Map<String, DummyInfo> queryDummyInventory();
		
		/**
		 * Message to show while making purchase.
		 */
		String getMakingPurchaseMessage();
		
		/**
		 * Message to show when in-app billing initialization failed.
		 * %s is for error message
		 */
		String getProblemSettingInAppBillingMessage();
		
		/**
		 * Message to show when in-app billing initialization has failed and the user tries to make a purchase.
		 */
		String getCantMakePurchaseMessage();
		
		/**
		 * Message to show when querying inventory during initialization has failed.
		 * %s is for error message
		 */
		String getFailedToQueryInventoryMessage();
		
		/**
		 * Message to show on consuming error.
		 * %s is for error message
		 */
		String getErrorWhileConsumingMessage();
		
		/**
		 * Message to show on purchase error.
		 * %s is for error message
		 */
		String getErrorPurchasingMessage();
		
		/**
		 * The message to show on unknown purchase error.
		 */
		String getUnknownPurchaseErrorMessage();
		
		/**
		 * Get {@link DummyInfo} by SKU.
		 */
		DummyInfo getDummyInfo(String sku);
		
		/**
		 * Returns true if consumable product.
		 */
		boolean isConsumable(String sku);
	}

	/**
	 * Gives defaults for every listener method except onPurchaseFinished and isConsumable, which
	 * implementations must still provide. The messages holding %s are passed through String.format
	 * with one argument.
	 */
	public static abstract class BillingListenerAdapter implements BillingListener {

		@Override
		public void onSetupFinished() {}

		@Override
		public void onSetupFailed() {}

		@Override
		public int getRequestCode() {
			// The activity must pass this code to onActivityResult. It has to differ from the
			// activity's other request codes, or purchase results get mixed with theirs.
			return 10001;
		}

		@Override
		public String getMakingPurchaseMessage() {
			return "Making purchase...";
		}

		@Override
		public String getProblemSettingInAppBillingMessage() {
			return "Problem setting up in-app billing: %s";
		}

		@Override
		public String getCantMakePurchaseMessage() {
			return "Can't make purchase because google play initialization failed";
		}

		@Override
		public String getFailedToQueryInventoryMessage() {
			return "Failed to query inventory: %s";
		}

		@Override
		public String getErrorWhileConsumingMessage() {
			return "Error while consuming: %s";
		}

		@Override
		public String getErrorPurchasingMessage() {
			return "Error purchasing: %s";
		}

		@Override
		public String getUnknownPurchaseErrorMessage() {
			return "Strange error occurred while making purchase. Please try again in a few seconds";
		}

		@Override
		public Map<String, DummyInfo> queryDummyInventory() {
			// With null, the dummy helper grants nothing during setup and goes straight to
			// onSetupFinished.
			return null;
		}

		@Override
		public DummyInfo getDummyInfo(String sku) {
			// With null, the dummy helper's makePurchase shows the unknown-error toast, and its
			// querySkuDetails leaves the SKU out.
			return null;
		}

	}

	/**
	 * This class provides dummy data for {@link BillingHelperDummy} and {@code purchasedXXX} fields for {@link #newPurchaseObject(String, String, String, String, String)} method.
	 */
	public static class DummyInfo {
		public String title;
		public String description;
		public String price;

		public String itemType;
			
		public String purchasedOrderId;
		public String purchasedPurchaseToken;
		public String purchasedDeveloperPayload;

		/**
		 * Default constructor.
		 * 
		 * Use it for {@link BillingHelperDummy}.
		 */
		public DummyInfo(String title, String description, String price) {
			// Defaults to an "inapp" item with the placeholder order id and token and an empty
			// payload. These are the same values newPurchaseObject(String) uses.
			this(title, description, price, "inapp", DUMMY_ORDER_ID, DUMMY_PURCHASE_TOKEN, "");
		}

		/**
		 * Constructor for making dummy product.
		 */
		public DummyInfo(String title, String description, String price, String itemType, String purchasedOrderId, String purchasedPurchaseToken, String purchasedDeveloperPayload) {
			this.title = title;
			this.description = description;
			this.price = price;

			this.itemType = itemType;
			
			this.purchasedOrderId = purchasedOrderId;
			this.purchasedPurchaseToken = purchasedPurchaseToken;
			this.purchasedDeveloperPayload = purchasedDeveloperPayload;
		}
	}

	public static final String DUMMY_ORDER_ID = "00000000000000000000.0000000000000000";
	public static final String DUMMY_PURCHASE_TOKEN = "000000000000000";
	
	protected Context context;
	protected boolean debugEnabled;
	protected String debugTag;
	protected BillingListener billingListener;

	public BillingHelper(Context context, boolean debugEnabled, String debugTag, BillingListener billingListener) {
		// Only the application context is kept, so the helper never holds on to an activity. A
		// null context throws here.
		this.context = context.getApplicationContext();
		this.debugEnabled = debugEnabled;
		this.debugTag = debugTag;
		this.billingListener = billingListener;
	}

	/**
	 * Creates new instance of {@link BillingHelper}.
	 */
	public static BillingHelper newInstance(Context context, String base64PublicKey, boolean debugEnabled, String debugTag, BillingListener billingListener) {
		return newInstance(context, base64PublicKey, debugEnabled, debugTag, billingListener, false);
	}
	
	/**
	 * Creates new instance of {@link BillingHelper}, a dummy one if {@code createDummyInstance} is true.
	 */
	public static BillingHelper newInstance(Context context, String base64PublicKey, boolean debugEnabled, String debugTag, BillingListener billingListener, boolean createDummyInstance) {
		if(createDummyInstance) {
			return new BillingHelperDummy(context, base64PublicKey, debugEnabled, debugTag, billingListener);
		} else {
			return new BillingHelperImpl(context, base64PublicKey, debugEnabled, debugTag, billingListener);
		}
	}

	/**
	 * Start making purchase.
	 */
	public abstract void makePurchase(Activity activity, String sku);

	/**
	 * Querying {@link SkuDetails} for SKUs.
	 */
	public abstract Map<String, SkuDetails> querySkuDetails(List<String> sku);

	/**
	 * Activities should pass their <code>onActivityResult</code> here unless they don't need to make purchase.
	 *
	 * @param requestCode Should be the same as you defined in your activity
	 */
	public abstract boolean onActivityResult(int requestCode, int resultCode, Intent result);

	/**
	 * Activities should pass their <code>onDestroy</code> here.
	 */
	public abstract void onDestroy();

	/**
	 * A toast that cannot be shown is logged (only with debug on) and ignored, so it never
	 * interrupts a billing callback.
	 */
	protected void showToast(String message) {
		try {
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		} catch (Exception ex) {
			if(debugEnabled) Log.e(debugTag, "Exception: " + ex, ex);
		}
	}
	
	/**
	 * Makes dummy {@link Purchase} for SKU.
	 * 
	 * You can use it for testing in-app billing.
	 */
	public Purchase newPurchaseObject(String sku) {
		return newPurchaseObject(sku, "inapp", DUMMY_ORDER_ID, DUMMY_PURCHASE_TOKEN, "");
	}

	/**
	 * Create {@link Purchase} object for any purpose.
	 */
	public Purchase newPurchaseObject(String sku, String itemType, String orderId, String purchaseToken, String developerPayload) {
		// Stays null if building the JSON fails, so callers must check for null.
		Purchase result = null;
		try {
			JSONObject node = new JSONObject();
			node.put("orderId", orderId);
			node.put("packageName", context.getPackageName());
			node.put("productId", sku);
			// The purchase time is the current wall-clock time in milliseconds, not a time
			// supplied by the caller.
			node.put("purchaseTime", System.currentTimeMillis());
			// A purchaseState of 0 marks the purchase as completed.
			node.put("purchaseState", 0);
			node.put("developerPayload", developerPayload);
			node.put("purchaseToken", purchaseToken);
			// "SIGNATURE" is a fixed placeholder, not a real signature over the JSON.
			result = new Purchase(itemType, node.toString(), "SIGNATURE");
		} catch (Exception ex) {
			if(debugEnabled) Log.e(debugTag, "Exception: " + ex, ex);
		}
		return result;
	}
}
