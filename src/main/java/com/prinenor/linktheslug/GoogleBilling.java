/*
 * Connects native game code to Google Play in-app billing through IabHelper, keeping all state in
 * static fields shared by the callbacks. setup() must run first to supply the activity and GL
 * view. init() then builds the helper and starts its setup. loadSKUItems() parses the item list,
 * queries the inventory and marks owned items. purchase() launches the buy flow on the UI thread,
 * and consumePurchase() consumes consumable items afterwards. Each outcome goes back to native
 * code as a callback_address plus one of the result codes, mostly posted to the GL thread.
 */
package com.prinenor.linktheslug;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import ru.karabasium.link.Util.IabHelper;
import ru.karabasium.link.Util.IabResult;
import ru.karabasium.link.Util.Inventory;
import ru.karabasium.link.Util.Purchase;
import ru.karabasium.link.Util.SkuDetails;

public class GoogleBilling extends Activity {

	public final static boolean isDebug = true;

	// The helper object
	public static IabHelper mHelper;

	// Suffix appended to the assembled public license key
	private static String base64EncodedPublicKey = "";

	/**
	 * Activity used to build the helper, to reach the UI thread and to launch the purchase flow;
	 * it stays null until setup() runs.
	 */
	static Activity me = null;
	/**
	 * Native callbacks are posted to this view with queueEvent so that they run on its GL thread.
	 */
	static GLSurfaceView mGLSurfaceView = null;
	/**
	 * Inventory from the last successful query; the getSku* methods return an empty string while
	 * it is null.
	 */
	static Inventory _inventory = null;
	/**
	 * Replaced on each loadSKUItems call; lookups dereference it, so it must be loaded before
	 * purchase or isPurchased.
	 */
	static List<ShopItem> shopItemList = null;

	/**
	 * Result codes passed to the native callbacks as resultMessage.
	 */
	public static int INIT_BILLING_NO = 0;
	public static int INIT_BILLING_YES = 1;
	public static int LOADSKUITEMS_ITEMS_YES = 2;
	public static int LOADSKUITEMS_ITEMS_NO = 3;
	public static int PURCHASE_SUCCESS = 4;
	public static int PURCHASE_ALREADY_PURCHASED = 5;
	public static int PURCHASE_FAIL = 6;
	public static int CONSUMEPURCHASE_YES = 9;
	public static int CONSUMEPURCHASE_NO = 10;
	public static int CONSUMEPURCHASE_NONCONSUMABLE = 11;

	// Parts of the public license key, concatenated in init()
	private static String getkeyE(){return "YOUR_PUBLIC_KEY_PART_1";}
	private static String getkeyI(){return "YOUR_PUBLIC_KEY_PART_4";}
	private static String getkeyd(){return "YOUR_PUBLIC_KEY_PART_2";}
	private static String getkeyW(){return "";}
	private static String getkeyn(){return "YOUR_PUBLIC_KEY_PART_5";}

	public static void setup(Activity _me, GLSurfaceView glsurf) {
		me = _me;
		mGLSurfaceView = glsurf;
	}

	/**
	 * Returns false and reports INIT_BILLING_NO at once if setup() was not called; true only means
	 * setup started, and the real outcome arrives later through the callback.
	 */
	public static boolean init(final long callback_address) {
		if (me == null) {
			Log.d("GoogleBilling","Activity not set!");
			nativeactionFinished(callback_address, INIT_BILLING_NO);
			return false;
		}

		// assemble the public key from its parts
		mHelper = new IabHelper(me, getkeyE()+getkeyd()+getkeyW()+getkeyI()+getkeyn()+base64EncodedPublicKey);

		mHelper.enableDebugLogging(isDebug, isDebug ? "link" : "");

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d("GoogleBilling:","Result:"+result);

				final int resultMessage;

				if (result.isSuccess()) {
					// Hooray, IAB is fully set up!
					resultMessage = INIT_BILLING_YES;
				}else{
					resultMessage = INIT_BILLING_NO;
				}

				// Hands the result to the GL thread rather than calling native code from the
				// billing callback's thread.
				mGLSurfaceView.queueEvent(new Runnable() {
					@Override
					public void run() {
						nativeactionFinished(callback_address,resultMessage);
					}
				});
			}
		});

		return true;
	}

	/**
	 * Expects lines of the form "id;flag", where flag "1" marks a consumable; a line without ';'
	 * throws, is caught and is skipped. Example: "a;1\nb" yields two lines but one item, so the
	 * method returns false. A trailing newline is harmless because split drops trailing empty
	 * strings.
	 */
	private static boolean getItemList(String itemList) {
		Log.d("GoogleBilling","Get itemlist");
		shopItemList = new ArrayList<ShopItem>();

		String[] itemLines = itemList.split("\n");
		for (String line:itemLines) {
			try {
				Log.d("GoogleBilling",line);
				ShopItem newItem = new ShopItem();
				String[] splitString = line.split(";");
				newItem.setId(splitString[0]);
				if (splitString[1].equals("1")) {
					newItem.setConsumable(true);
				}
				shopItemList.add(newItem);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		boolean res = true;

		// Any skipped line makes the counts differ, which fails the whole load.
		if (shopItemList.size() != itemLines.length) {
			res = false;
		}


		return res;
	}

	/**
	 * Linear search that returns the first item with a matching id, or null if none matches.
	 */
	static ShopItem getItemFromShopItemList(String s) {
		boolean found = false;
		ShopItem item = null;

		for (int x=0;!found && x<shopItemList.size();x++) {
			if (shopItemList.get(x).getId().equals(s)) {
				item = shopItemList.get(x);
				found = true;
			}
		}

		return item;
	}

	/**
	 * If any line fails to parse, reports LOADSKUITEMS_ITEMS_NO without querying the store.
	 */
	public static void loadSKUItems(String strings,final long callback_address) {

		if (!getItemList(strings)) {
			nativeactionFinished(callback_address,LOADSKUITEMS_ITEMS_NO);
			return;
		}

		List<String> skus = new ArrayList<String>();

		for (int x=0;x<shopItemList.size();x++){
			skus.add(shopItemList.get(x).getId());
			Log.d("Billing:", "Fetching item:"+skus.get(x));
		}


		mHelper.queryInventoryAsync(true, skus, new IabHelper.QueryInventoryFinishedListener() {
			 	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

					final int resultMessage;
					if (result.isSuccess()) {
						resultMessage = LOADSKUITEMS_ITEMS_YES;
					}else{
						resultMessage = LOADSKUITEMS_ITEMS_NO;
					}

					if (result.isSuccess()) {
				 		_inventory = inventory;


				 		// Items owned in the store inventory get a purchase count of 1; the others
				 		// keep their current value.
				 		ListIterator<ShopItem> litr = shopItemList.listIterator();
						while (litr.hasNext())
						{
							ShopItem element = litr.next();
							if (_inventory.hasPurchase(element.getId())) {
								element.setPurchased(1);
							}
						}
				 	}

					mGLSurfaceView.queueEvent(new Runnable() {
						@Override
						public void run() {
							nativeactionFinished(callback_address,resultMessage);
						}
					});
			 	}
			 } );
	}

	/**
	 * Like the four getters below, returns an empty string when no inventory is loaded or the SKU
	 * is unknown to it.
	 */
	public static String getSkuDescription(String arg) {
		if (_inventory == null)
			return "";
		SkuDetails d = _inventory.getSkuDetails(arg);
		if (d == null)
			return "";
		return d.getDescription();
	}

	public static String getSkuPrice(String arg) {
		if (_inventory == null)
			return "";
		SkuDetails d = _inventory.getSkuDetails(arg);
		if (d == null)
			return "";
		return d.getPrice();
	}

	/**
	 * Returns the SKU id from the details, not a full description.
	 */
	public static String getSkuDetails(String arg) {
		if (_inventory == null)
			return "";
		SkuDetails d = _inventory.getSkuDetails(arg);
		if (d == null)
			return "";
		return d.getSku();
	}

	public static String getSkuTitle(String arg) {
		if (_inventory == null)
			return "";
		SkuDetails d = _inventory.getSkuDetails(arg);
		if (d == null)
			return "";
		return d.getTitle();
	}

	public static String getSkuType(String arg) {
		if (_inventory == null)
			return "";
		SkuDetails d = _inventory.getSkuDetails(arg);
		if (d == null)
			return "";
		return d.getType();
	}

	/**
	 * Unknown ids count as not purchased; any positive count, including consume counts above 1,
	 * counts as purchased.
	 */
	public static boolean isPurchased(String what) {
		ShopItem shopItem = GoogleBilling.getItemFromShopItemList(what);
		boolean result = false;

		if (shopItem != null) {
			if (shopItem.getPurchased() > 0) {
				result = true;
			}else{
				result = false;
			}
		}
		return result;
	}

	/**
	 * Work runs on the UI thread; if another helper operation is in progress, nothing is launched
	 * and no callback is made.
	 */
	public static void purchase(final String item,final int amount,final long callback_address) {
		Log.d("GoogleBilling","Trying to purchase item:"+item);

		me.runOnUiThread(new Runnable() {
			public void run() {
				if (!mHelper.isAsyncInProgress()) {

					String payload = "android_id";

					mHelper.launchPurchaseFlow(me, item, 10001,
							new IabHelper.OnIabPurchaseFinishedListener() {

								public void onIabPurchaseFinished(IabResult result,Purchase purchase) {
									Log.d("GoogleBilling","result:"+result);

									int resultMsg = PURCHASE_FAIL;

									// For a consumable, consumePurchase reports the final result,
									// so this listener returns without its own callback.
									if (result.isSuccess()) {
										Log.d("GoogleBilling","Purchase success");
										resultMsg = PURCHASE_SUCCESS;
											ShopItem shopItem = getItemFromShopItemList(item);
											if (shopItem.isConsumable())
											{
												consumePurchase(purchase, callback_address);
												return;
											}
										shopItem.setPurchased(1);
									}

									// 7: item already owned
									if (result.getResponse() == 7) {
										resultMsg = PURCHASE_ALREADY_PURCHASED;
										Log.d("GoogleBilling","Already purchased");
										ShopItem shopItem = getItemFromShopItemList(item);
										if (shopItem.isConsumable())
										{
											// Consumes the owned purchase found in the cached
											// inventory, since this flow returned no new purchase
											// to consume.
											consumePurchase(_inventory.getPurchase(item), callback_address);
											return;
										}
										shopItem.setPurchased(1);
									}

									// Anonymous Runnable can only capture a final local, so the
									// result is copied here.
									final int resultMsg2 = resultMsg;

									mGLSurfaceView.queueEvent(new Runnable() {
										@Override
										public void run() {
											nativepurchaiseFinished(callback_address,resultMsg2,item);
										}
									});
								}
							}
					, payload);
				}
			}
		});


	}

	/**
	 * On success the item's count goes up by one, so repeat buys accumulate, for example 0 to 1 to
	 * 2. On failure PURCHASE_FAIL is queued to the GL thread.
	 */
	public static void consumePurchase(Purchase purchase, final long callback_address) {

		Log.d("GoogleBilling", "Trying to consume item:" + purchase.getSku());
		mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
			public void onConsumeFinished(Purchase purchase, IabResult result) {
				final String sku = purchase.getSku();
				if (result.isSuccess()) {
					Log.d("GoogleBilling", "Consumed item:" + sku);
					ShopItem myItem = GoogleBilling.getItemFromShopItemList(sku);
					myItem.setPurchased(myItem.getPurchased() + 1);
					nativepurchaiseFinished(callback_address, PURCHASE_SUCCESS, sku);
				} else {
					mGLSurfaceView.queueEvent(new Runnable() {
						@Override
						public void run() {
							nativepurchaiseFinished(callback_address, PURCHASE_FAIL, sku);
						}
					});
				}
			}
		});
	}

	/**
	 * Disposes the helper on the UI thread and clears it, so Link.onActivityResult passes results
	 * straight to its superclass.
	 */
	public static void stop() {
		me.runOnUiThread(new Runnable() {
			public void run() {
				if (mHelper != null) mHelper.dispose();
				mHelper = null;
			}


		});
	}

	/**
	 * Implemented in the native library loaded by Link; both take the address handed in by the
	 * original call.
	 */
	static native void nativeactionFinished(long callback_address, int resultMessage);
	static native void nativepurchaiseFinished(long callback_address, int resultMessage, String sku);
}
