/*
 * A package of masks with its download URL; setting its ownership also sets it on every contained
 * mask.
 */
package com.ellerix.mojomasksandroid.datamodels;

public class PackageModel extends ProductBaseModel {
    public String packageUrl;
    public boolean thumbnailsShouldBeTightened;
    public MaskModel[] masks;

    @Override
    public void setOwned(boolean owned) {
        super.setOwned(owned);

        for (MaskModel mask : masks) {
            mask.setOwned(owned);
        }
    }
}
