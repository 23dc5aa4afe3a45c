// A stand-in for the in-app billing helper library, which cannot be had here.
package org.zalnevex.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's listing in the store, read from its JSON.
 */
public class SkuDetails {

	protected String sku;
	protected String price;
	protected String description;

	public SkuDetails(String itemType, String json) throws JSONException {
		JSONObject node = new JSONObject(json);
		sku = node.getString("productId");
		price = node.optString("price");
		description = node.optString("description");
	}

	public String getSku() {
		return sku;
	}

	public String getPrice() {
		return price;
	}

	public String getDescription() {
		return description;
	}
}
