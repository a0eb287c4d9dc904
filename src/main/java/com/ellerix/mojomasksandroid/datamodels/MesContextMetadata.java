/*
 * Context metadata carrying a product id, converted to and from a versioned JSON string;
 * metadataString writes the current version, and metadataWithContextString accepts only version 1.
 */
package com.ellerix.mojomasksandroid.datamodels;

import android.util.Log;

import org.json.JSONObject;

public class MesContextMetadata {
    private static final String MesContextMetadataVersionKey = "Version";
    private static final String MesContextMetadataProductIdKey = "ProductId";
    private static int MesContextMetadataVersion1 = 1;
    private static int MesContextMetadataVersionCurrent = MesContextMetadataVersion1;
    private static String TAG = "MesContextMetadata";

    public String productId;

    /**
     * Returns null for a null product id, so callers get either null or metadata whose productId
     * is non-null.
     */
    public static MesContextMetadata metadataWithProductId(String productId) {
        MesContextMetadata metadata = null;

        if (null != productId) {
            metadata = new MesContextMetadata();
            metadata.productId = productId;
        }

        return metadata;
    }

    public static MesContextMetadata metadataWithContextString(String metadataString) {
        MesContextMetadata metadata = null;

        // Any parse problem, such as invalid JSON or a missing Version or ProductId key, is caught
        // and printed, and null is returned.
        try {
            JSONObject dict = new JSONObject(metadataString);

            int number = dict.getInt(MesContextMetadataVersionKey);
            // A string carrying Version 2, for instance, is logged and yields null.
            if (number != MesContextMetadataVersion1) {
                Log.e(TAG, "Error parsing context metadata: Unsupported metadata version " + number);
            } else {
                metadata = new MesContextMetadata();

                metadata.productId = dict.getString(MesContextMetadataProductIdKey);
            }
        } catch(Exception e) {
            e.printStackTrace();
		}// try...catch

		return metadata;
	}// metadataWithContextString()...

	public String metadataString() {
		String s = null;

		// Without a product id no string is built and null is returned; otherwise the JSON holds
		// Version 1 and the product id.
		if (null != productId) {
			try {
                JSONObject dict = new JSONObject();

                dict.put(MesContextMetadataVersionKey, MesContextMetadataVersionCurrent);
                dict.put(MesContextMetadataProductIdKey, productId);

                s = dict.toString();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}// if (We have enough to make a string)...
		
		return s;
	}// metadataString()...

}// class MesContextMetadata...
