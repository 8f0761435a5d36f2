/*
 * Wraps Google Play's in-app billing service, always with API version 3 and item type "inapp".
 * startSetup binds to the Play service and reports later whether billing is supported; the query
 * and consume calls then go straight to the bound service and call their listeners before
 * returning. A purchase runs in two steps: launchPurchaseFlow opens the Play purchase screen and
 * remembers the request code and listener. The activity must then pass its results to
 * handleActivityResult, which verifies the signed purchase data and finishes the flow. Each
 * outcome reaches the caller as an IabResult, logged when debug logging is on, and dispose unbinds
 * the service.
 */
package ru.karabasium.link.Util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class IabHelper {
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	// Response codes: Play's 0 ok, 1 cancelled, 3 unavailable, 6 error; own -1002 bad data, -1003 signature, -1004 no screen
	private final Context mContext;
	private final String mSignatureBase64;
	private boolean mDebugLog;
	private String mDebugTag;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// Holding the application context keeps the helper from pinning an activity, and the same
		// context binds and unbinds the service.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable, String tag) {
		mDebugLog = enable;
		mDebugTag = tag;
	}

	/**
	 * Builds each IabResult the listeners receive, so debug logging covers every outcome.
	 */
	private IabResult result(int response, String message) {
		IabResult result = new IabResult(response, message);
		if (mDebugLog) Log.d(mDebugTag, result.toString());
		return result;
	}

	/**
	 * Binding is asynchronous: on success the listener is called later, from onServiceConnected,
	 * with isBillingSupported's code; if bindService refuses, it is called at once with 3.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		ServiceConnection connection = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				// A null binder gives 3 (unavailable) instead of a call on null.
				int response = mService == null ? 3 : mService.isBillingSupported(3, mContext.getPackageName(), "inapp");
				listener.onIabSetupFinished(result(response, "Billing setup"));
			}
		};
		if (mContext.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), connection, Context.BIND_AUTO_CREATE)) {
			// Kept only when the bind succeeded, so dispose unbinds nothing after a refused bind.
			mServiceConn = connection;
		} else {
			listener.onIabSetupFinished(result(3, "No billing service"));
		}
	}

	public void dispose() {
		if (mServiceConn != null) mContext.unbindService(mServiceConn);
		// Cleared so a second dispose does not unbind again.
		mServiceConn = null;
	}

	public boolean isAsyncInProgress() {
		// True from a started purchase screen until handleActivityResult or a failed launch clears
		// the listener.
		return mPurchaseListener != null;
	}

	// A purchase counts only when its signature verifies with the app's public key.
	private boolean verifyPurchase(String signedData, String signature) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			// Any failure, such as bad Base64, an unusable key or a null signature, lands in the
			// catch and counts as unverified.
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
		Inventory inventory = new Inventory();
		// Runs on the caller's thread despite the name; the listener is called before this
		// returns.
		Bundle owned = mService.getPurchases(3, mContext.getPackageName(), "inapp", null);
		int response = owned.getInt("RESPONSE_CODE");
		try {
			if (response == 0) {
				ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// The two lists pair by index, signature i belonging to data i; a purchase that
				// fails verification is skipped without changing the response code.
				for (int i = 0; i < data.size(); i++) {
					if (verifyPurchase(data.get(i), signatures.get(i))) {
						Purchase purchase = new Purchase(data.get(i));
						// Keyed by SKU, so a later purchase of the same SKU replaces an earlier
						// one.
						inventory.mPurchaseMap.put(purchase.getSku(), purchase);
					}
				}
				// Details are fetched only after the owned-items call returned 0, and their code
				// then becomes the reported response.
				if (querySkuDetails) {
					Bundle query = new Bundle();
					// moreSkus must be non-null here, as the copy constructor throws on null.
					query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
					Bundle details = mService.getSkuDetails(3, mContext.getPackageName(), "inapp", query);
					response = details.getInt("RESPONSE_CODE");
					if (response == 0) {
						for (String json : details.getStringArrayList("DETAILS_LIST")) {
							SkuDetails skuDetails = new SkuDetails(json);
							inventory.mSkuMap.put(skuDetails.getSku(), skuDetails);
						}
					}
				}
			}
		} catch (JSONException e) {
			// The listener still gets whatever the inventory held before the bad JSON.
			response = -1002;
		}
		listener.onQueryInventoryFinished(result(response, "Inventory refresh"), inventory);
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		// extraData goes to Play as the developer payload.
		Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, "inapp", extraData);
		int response = buyIntentBundle.getInt("RESPONSE_CODE");
		// For example 7, already owned: the listener hears at once with a null purchase and no
		// screen opens.
		if (response != 0) {
			listener.onIabPurchaseFinished(result(response, "Unable to buy " + sku), null);
			return;
		}
		PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
		// Stored before the screen starts so handleActivityResult can match the result to this
		// flow.
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		try {
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			// Cleared so isAsyncInProgress is false again and a later result is ignored.
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(result(-1004, "Purchase screen not started"), null);
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning false lets the activity handle results that are not this purchase flow's.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener runs, so the listener may start another purchase.
		mPurchaseListener = null;

		// Example: RESULT_CANCELED gives 1, RESULT_OK without data gives 6, and RESULT_OK whose
		// data has no RESPONSE_CODE extra gives 0.
		int response = resultCode != Activity.RESULT_OK ? 1 : data == null ? 6 : data.getIntExtra("RESPONSE_CODE", 0);
		Purchase purchase = null;
		if (response == 0) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			try {
				// A bad signature gives -1003 and a null purchase; only verified data becomes a
				// Purchase.
				if (verifyPurchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) purchase = new Purchase(purchaseData);
				else response = -1003;
			} catch (JSONException e) {
				response = -1002;
			}
		}
		listener.onIabPurchaseFinished(result(response, "Purchase finished"), purchase);
		return true;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		// Synchronous like the query; Play's code goes to the listener unchanged.
		int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
		listener.onConsumeFinished(purchase, result(response, "Consuming " + purchase.getSku()));
	}
}
