/*
 * A mask within a package; after taking store details, it keeps only the part of the name after
 * the last "||".
 */
package com.ellerix.mojomasksandroid.datamodels;

import com.ellerix.iabmanagerandroid.SkuDetails;

public class MaskModel extends ProductBaseModel{
    private static final String MASK_NAME_UNIQUENESS_DELIMITER = "||";
    public String model;
    public PackageModel parentPackage;

    @Override
    public void updateFromSkuDetails(SkuDetails skuDetails) {
        super.updateFromSkuDetails(skuDetails);

        // Drop everything up to and including the last uniqueness delimiter
        int location = name.lastIndexOf(MASK_NAME_UNIQUENESS_DELIMITER);
        // For example, the title "Set||Cat (App)" is cut to "Set||Cat" by the base class and then
        // to "Cat".
        if (location >= 0) {
            name = name.substring(location+MASK_NAME_UNIQUENESS_DELIMITER.length());
        }
    }
}
