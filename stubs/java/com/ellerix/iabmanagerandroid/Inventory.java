// Stand-in for the in-app billing helper (billing service, not served here; answers unpaid): the answer to an inventory query.
package com.ellerix.iabmanagerandroid;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases owned and the store listings found, by product id.
 */
public class Inventory {
    private final Map<String, SkuDetails> skuDetailsBySku = new HashMap<>();
    private final Map<String, Purchase> purchasesBySku = new HashMap<>();

    /**
     * @return null when the product has no listing.
     */
    public SkuDetails getSkuDetails(String sku) {
        return skuDetailsBySku.get(sku);
    }

    /**
     * @return null when the product is not owned.
     */
    public Purchase getPurchase(String sku) {
        return purchasesBySku.get(sku);
    }

    void addSkuDetails(SkuDetails skuDetails) {
        skuDetailsBySku.put(skuDetails.getSku(), skuDetails);
    }

    void addPurchase(Purchase purchase) {
        purchasesBySku.put(purchase.getSku(), purchase);
    }
}
