/**
 * Stand-in for Google Play in-app billing (the IabHelper over the Play Store's billing service). The store is in
 * memory: its products are what a test or the example lists with setProducts; a purchase answers unpaid (the user
 * cancelled) unless a test's own setPay(true) makes it pay, and a bought item stays owned until consumed. The purchase
 * flow opens no Play screen; like every operation here it answers later on the main looper.
 */
package com.quadara.yogrt.android.utils.inapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class IabHelper {

	static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	private static final int IABHELPER_USER_CANCELLED = -1005;

	private static final Map<String, SkuDetails> sProducts = new HashMap<String, SkuDetails>();
	private static final Map<String, Purchase> sOwned = new HashMap<String, Purchase>();
	private static boolean sPay;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog;
	private boolean mSetupDone;
	private boolean mDisposed;
	private boolean mAsyncInProgress;
	private String mAsyncOperation;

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

	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	/** Test hook: the store's products, replacing those listed before; nothing is owned in the new store. */
	public static void setProducts(SkuDetails... products) {
		sProducts.clear();
		sOwned.clear();
		for (SkuDetails product : products) {
			sProducts.put(product.mSku, product);
		}
	}

	/** Test hook: whether a purchase flow pays (true) or ends unpaid as cancelled (false, the default). */
	public static void setPay(boolean pay) {
		sPay = pay;
	}

	/** Test hook, also the paid end of the purchase flow: the item bought, owned until consumed. */
	public static Purchase buy(String packageName, String sku, String developerPayload) {
		Purchase purchase = new Purchase();
		purchase.orderId = "GPA." + UUID.randomUUID();
		purchase.packageName = packageName;
		purchase.sku = sku;
		purchase.purchaseTime = System.currentTimeMillis();
		purchase.developerPayload = developerPayload;
		purchase.token = UUID.randomUUID().toString();
		sOwned.put(sku, purchase);
		return purchase;
	}

	/** The public key would check the store's signatures; the stand-in store signs nothing. */
	public IabHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * Setup here always succeeds, even on a second call. The Play helper throws when it is already
	 * set up and fails when the billing service is missing.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		post(new Runnable() {
			@Override
			public void run() {
				mSetupDone = true;
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	/**
	 * moreSubsSkus is ignored because this store has no subscriptions, while the Play helper also
	 * queries them where they are supported.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus, List<String> moreSubsSkus,
			final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		checkSetupDone("queryInventory");
		flagStartAsync("refresh inventory");
		post(new Runnable() {
			@Override
			public void run() {
				Inventory inventory = new Inventory();
				inventory.mPurchaseMap.putAll(sOwned);
				if (querySkuDetails) {
					List<String> skus = new ArrayList<String>(sOwned.keySet());
					if (moreItemSkus != null) {
						skus.addAll(moreItemSkus);
					}
					for (String sku : skus) {
						if (sProducts.containsKey(sku)) {
							inventory.mSkuMap.put(sku, sProducts.get(sku));
						}
					}
				}
				flagEndAsync();
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	public void launchPurchaseFlow(final Activity act, final String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, final String extraData) throws IabAsyncInProgressException {
		checkSetupDone("launchPurchaseFlow");
		flagStartAsync("launchPurchaseFlow");
		post(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				Purchase purchase = null;
				if (!sProducts.containsKey(sku)) {
					result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Unable to buy item");
				} else if (sOwned.containsKey(sku)) {
					result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Unable to buy item");
				} else if (!sPay) {
					result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
				} else {
					purchase = buy(act.getPackageName(), sku, extraData);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				}
				flagEndAsync();
				listener.onIabPurchaseFinished(result, purchase);
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
		checkSetupDone("consume");
		flagStartAsync("consume");
		post(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				Purchase owned = sOwned.get(purchase.sku);
				if (owned != null && owned.token.equals(purchase.token)) {
					sOwned.remove(purchase.sku);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.sku);
				} else {
					result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Error consuming sku " + purchase.sku);
				}
				flagEndAsync();
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	/** The purchase flow here opens no Play screen, so no activity result is the helper's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/** After dispose, answers still pending are dropped. */
	public void dispose() throws IabAsyncInProgressException {
		mDisposed = true;
	}

	private void post(final Runnable answer) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mDisposed) {
					answer.run();
				}
			}
		});
	}

	private void checkSetupDone(String operation) {
		if (!mSetupDone || mDisposed) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	private void flagStartAsync(String operation) throws IabAsyncInProgressException {
		if (mAsyncInProgress) {
			throw new IabAsyncInProgressException("Can't start async operation (" + operation
					+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
		mAsyncInProgress = true;
		logDebug("Starting async operation: " + operation);
	}

	private void flagEndAsync() {
		mAsyncInProgress = false;
	}

	private void logDebug(String message) {
		if (mDebugLog) {
			Log.d("IabHelper", message);
		}
	}
}
