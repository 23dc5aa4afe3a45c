/*
 * Connects the billing helper to the app state: setup results go to the two optional callbacks,
 * and each finished purchase is stored in state.purchaseMap by its SKU. When tours are already
 * loaded, the matching tour is marked as purchased and a local broadcast carries its id. Dummy
 * inventory is built from the SKUs of tours already marked as purchased, using the dummy entries
 * from the app configuration.
 */
package app.project.providers;

import android.content.Intent;

import app.project.App;
import app.project.AppConfig;
import app.project.models.State;
import app.project.models.Tour;

import java.util.HashMap;
import java.util.Map;

import org.zalnevex.billing.BillingHelper;
import org.zalnevex.billing.util.Purchase;

public class BillingListener extends BillingHelper.BillingListenerAdapter {

	public static final String ACTION_BROADCAST = "local:BillingListener";

	public static final String EXTRA_TOUR_ID = "EXTRA_TOUR_ID";

	protected Runnable onSetupFinishedCallback;
	protected Runnable onSetupFailedCallback;

	public BillingListener(Runnable onSetupFinishedCallback, Runnable onSetupFailedCallback) {
		this.onSetupFinishedCallback = onSetupFinishedCallback;
		this.onSetupFailedCallback = onSetupFailedCallback;
	}

	@Override
	public void onSetupFinished() {
		if (onSetupFinishedCallback != null) {
			onSetupFinishedCallback.run();
		}
	}

	@Override
	public void onSetupFailed() {
		if (onSetupFailedCallback != null) {
			onSetupFailedCallback.run();
		}
	}

	@Override
	public boolean isConsumable(String sku) {
		// Every SKU is reported as non-consumable.
		return false;
	}

	@Override
	public void onPurchaseFinished(Purchase purchase) {
		final State state = App.self.state;

		state.purchaseMap.put(purchase.getSku(), purchase);

		// Before tours are loaded, only the purchase map is updated and no broadcast is sent.
		if (state.isToursLoaded) {
			final Tour tour = Tour.findByLowerSku(purchase.getSku());

			if (tour != null) {
				tour.markAsPurchased();

				App.self.getLocalBroadcastManager().sendBroadcast(new Intent(ACTION_BROADCAST)
						.putExtra(EXTRA_TOUR_ID, tour.id)
				);
			}
		}
	}

	@Override
	public Map<String, BillingHelper.DummyInfo> queryDummyInventory() {
		final Map<String, BillingHelper.DummyInfo> result = new HashMap<>();

		for (String sku : Tour.computePurchasedLowerSkuList()) {
			final BillingHelper.DummyInfo dummyInfo = getDummyInfo(sku);

			// SKUs without a configured dummy entry are left out of the result.
			if (dummyInfo != null) {
				result.put(sku, dummyInfo);
			}
		}

		return result;
	}

	@Override
	public BillingHelper.DummyInfo getDummyInfo(String sku) {
		return AppConfig.getDummyInfo(sku);
	}
}
