/*
 * Root data model holding the array of packages that DataModelManager publishes.
 */
package com.ellerix.mojomasksandroid.datamodels;

public class ManifestModel {
    public PackageModel[] packages;
}
