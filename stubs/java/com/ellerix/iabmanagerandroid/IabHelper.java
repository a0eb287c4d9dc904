// Stand-in for the in-app billing helper (billing service, not served here): answers unpaid; only tests in this package can make it report purchases.
package com.ellerix.iabmanagerandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to no store. Setup succeeds; an inventory query finds no purchases and no listings; a
 * purchase flow ends with billing unavailable and no purchase. Each answer is posted to the main
 * looper, as a store service answers later.
 * <p>
 * Test hooks, package-private and set by nothing in the stand-in: {@link #ownedPurchases} and
 * {@link #listedSkuDetails} are copied into every inventory, and {@link #nextPurchase}, when its
 * product is the one bought, is delivered once as a successful purchase.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    static List<Purchase> ownedPurchases = new ArrayList<>();
    static List<SkuDetails> listedSkuDetails = new ArrayList<>();
    static Purchase nextPurchase;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean setupDone = false;
    private volatile boolean asyncOperationInProgress = false;

    /**
     * The key would verify the store's signatures; with no store, nothing is verified here.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                setupDone = true;
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK));
            }
        });
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    public boolean isAsyncOperationInProgress() {
        return asyncOperationInProgress;
    }

    public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
        queryInventoryAsync(querySkuDetails, null, listener);
    }

    /**
     * The inventory holds the owned purchases and, when querySkuDetails, the listings of the
     * products in moreSkus or owned.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        asyncOperationInProgress = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                for (Purchase purchase : ownedPurchases) {
                    inventory.addPurchase(purchase);
                }
                if (querySkuDetails) {
                    for (SkuDetails skuDetails : listedSkuDetails) {
                        String sku = skuDetails.getSku();
                        if ((moreSkus != null && moreSkus.contains(sku)) || inventory.getPurchase(sku) != null) {
                            inventory.addSkuDetails(skuDetails);
                        }
                    }
                }
                asyncOperationInProgress = false;
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), inventory);
            }
        });
    }

    /**
     * No store activity is started; the listener gets the answer directly.
     */
    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener, String extraData) {
        asyncOperationInProgress = true;
        final Purchase purchase = nextPurchase;
        if (purchase != null && purchase.getSku().equals(sku)) {
            nextPurchase = null;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                asyncOperationInProgress = false;
                if (purchase != null && purchase.getSku().equals(sku)) {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), purchase);
                } else {
                    Log.i(TAG, "Purchase of " + sku + " failed: billing unavailable");
                    listener.onIabPurchaseFinished(
                            new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE), null);
                }
            }
        });
    }

    /**
     * The purchase flow starts no activity, so no activity result is the helper's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
