/*
 * Wraps one purchase's JSON; malformed text throws from the constructor, while a missing field
 * reads as an empty string.
 */
package ru.karabasium.link.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private final JSONObject mJson;

	public Purchase(String json) throws JSONException {
		mJson = new JSONObject(json);
	}

	public String getSku() {
		return mJson.optString("productId");
	}

	public String getToken() {
		return mJson.optString("purchaseToken");
	}
}
