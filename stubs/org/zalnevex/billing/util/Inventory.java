// A stand-in for the in-app billing helper library, which cannot be had here.
package org.zalnevex.billing.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Owned purchases and product details, both keyed by SKU.
 */
public class Inventory {

	protected Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
	protected Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return skuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchaseMap.get(sku);
	}

	public List<String> getAllOwnedSkus() {
		return new ArrayList<String>(purchaseMap.keySet());
	}

	void addSkuDetails(SkuDetails details) {
		skuMap.put(details.getSku(), details);
	}

	void addPurchase(Purchase purchase) {
		purchaseMap.put(purchase.getSku(), purchase);
	}
}
