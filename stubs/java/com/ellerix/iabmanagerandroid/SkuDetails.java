// Stand-in for the in-app billing helper (billing service, not served here; answers unpaid): a product's store listing read from the store's JSON.
package com.ellerix.iabmanagerandroid;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's listing as the store reports it: productId, price (formatted with its currency),
 * title and description.
 */
public class SkuDetails {
    private final String sku;
    private final String price;
    private final String title;
    private final String description;

    /**
     * @param itemType the store's kind of product ("inapp"); nothing here depends on it.
     */
    SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        JSONObject json = new JSONObject(jsonSkuDetails);
        this.sku = json.getString("productId");
        this.price = json.getString("price");
        this.title = json.getString("title");
        this.description = json.getString("description");
    }

    String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
