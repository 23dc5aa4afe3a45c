// A stand-in for the in-app billing helper library, which cannot be had here.
package org.zalnevex.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned item, read from the store's purchase JSON.
 */
public class Purchase {

	protected String sku;

	public Purchase(String itemType, String json, String signature) throws JSONException {
		sku = new JSONObject(json).getString("productId");
	}

	public String getSku() {
		return sku;
	}
}
