/*
 * Parses one product's details JSON from the store and exposes its fields as strings; malformed
 * JSON throws from the constructor, and an absent field reads as an empty string.
 */
package ru.karabasium.link.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
	private final JSONObject mJson;

	public SkuDetails(String json) throws JSONException {
		mJson = new JSONObject(json);
	}

	public String getSku() {
		return mJson.optString("productId");
	}

	public String getType() {
		return mJson.optString("type");
	}

	public String getTitle() {
		return mJson.optString("title");
	}

	public String getPrice() {
		return mJson.optString("price");
	}

	public String getDescription() {
		return mJson.optString("description");
	}
}
