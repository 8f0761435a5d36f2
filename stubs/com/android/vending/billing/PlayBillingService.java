// Stand-in for Google Play's billing service: an in-memory catalogue and owned purchases, signed with its own RSA key.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayBillingService extends IInAppBillingService.Stub {
	private final Context mContext;
	private final KeyPair mKeys;
	private final Map<String, JSONObject> mCatalogue = new HashMap<String, JSONObject>();
	private final Map<String, JSONObject> mOwned = new HashMap<String, JSONObject>();
	private final Map<String, String> mPayloads = new HashMap<String, String>();

	public PlayBillingService(Context context) throws GeneralSecurityException {
		mContext = context;
		// A key pair generated per instance signs the data, whereas Play signs with the key pair
		// behind the app's published licence key.
		mKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
	}

	public void addProduct(String sku, String type, String title, String price, String description) throws JSONException {
		mCatalogue.put(sku, new JSONObject().put("productId", sku).put("type", type).put("title", title).put("price", price).put("description", description));
	}

	// The user buys on the purchase screen: the result intent that it hands back.
	public Intent buy(String sku) throws JSONException {
		JSONObject purchase = new JSONObject().put("productId", sku).put("purchaseToken", UUID.randomUUID().toString()).put("developerPayload", mPayloads.get(sku));
		mOwned.put(sku, purchase);
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase.toString()).putExtra("INAPP_DATA_SIGNATURE", sign(purchase.toString()));
	}

	private String sign(String data) {
		try {
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(mKeys.getPrivate());
			signature.update(data.getBytes());
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Ignores apiVersion and packageName, while Play also answers 3 for an unsupported API
		// version.
		return type.equals("inapp") || type.equals("subs") ? 0 : 3;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (mCatalogue.containsKey(sku) && mCatalogue.get(sku).optString("type").equals(type)) details.add(mCatalogue.get(sku).toString());
		}
		Bundle bundle = response(0);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!mCatalogue.containsKey(sku)) return response(4);
		if (mOwned.containsKey(sku)) return response(7);
		mPayloads.put(sku, developerPayload);
		Bundle bundle = response(0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// Ignores type and continuationToken: every owned item comes back in one page, while Play
		// filters by type and may page results.
		ArrayList<String> data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (JSONObject owned : mOwned.values()) {
			data.add(owned.toString());
			signatures.add(sign(owned.toString()));
		}
		Bundle bundle = response(0);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (JSONObject owned : mOwned.values()) {
			if (owned.optString("purchaseToken").equals(purchaseToken)) {
				mOwned.remove(owned.optString("productId"));
				return 0;
			}
		}
		return 8;
	}
}
