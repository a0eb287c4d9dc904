/*
 * Shared fields for purchasable packages and masks: catalogue data, a product type checked by the
 * is* helpers, an ownership flag that subclasses may propagate, and store details merged in from
 * SkuDetails.
 */
package com.ellerix.mojomasksandroid.datamodels;

import android.support.annotation.NonNull;

import com.ellerix.iabmanagerandroid.SkuDetails;

import java.util.Date;

public abstract class ProductBaseModel implements Comparable {
    public enum ProductType {
        Free,
        Premium,
        Achievable,
        Mystery
    }

    public String id;
    public String description;
    public String name;
    public String productId;
    public String thumbnailUrl;
    public ProductType type;
    public int order;
    public Date dateModified;
    public String price;
    private boolean owned = false;

    public boolean isPremium() {
        return (type == ProductType.Premium);
    }

    public boolean isFree() {
        return (type == ProductType.Free);
    }

    public boolean isMystery() {
        return (type == ProductType.Mystery);
    }

    public boolean isOwned() {
        return owned;
    }

    public void setOwned(boolean owned) { this.owned = owned; }

    public void updateFromSkuDetails(SkuDetails skuDetails) {
        name = skuDetails.getTitle();
        description = skuDetails.getDescription();
        price = skuDetails.getPrice();

        // Chop off the title from the first parenthesized substring onwards
        int location = name.indexOf(" (");
        // For example, the title "Cat Mask (App)" becomes "Cat Mask"; a title with no " (" is kept
        // whole.
        if (location >= 0) {
            name = name.substring(0, location);
        }
    }

    @Override
    public int compareTo(@NonNull Object another) {
        ProductBaseModel other = (ProductBaseModel)another;
        // Sorts ascending by order; comparing with an object that is not a ProductBaseModel throws
        // ClassCastException.
        return Integer.valueOf(order).compareTo(other.order);
    }
}
