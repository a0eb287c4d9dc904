/*
 * Decodes one pack: the shared fields come through ProductBaseModel.class, then its masks, package
 * URL and optional tightening flag are added. Each mask is linked back to this pack, and the masks
 * are put in order.
 */
package com.ellerix.mojomasksandroid.repositories.gsonmodelrepository;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.ellerix.mojomasksandroid.datamodels.MaskModel;
import com.ellerix.mojomasksandroid.datamodels.PackageModel;
import com.ellerix.mojomasksandroid.datamodels.ProductBaseModel;

import java.lang.reflect.Type;
import java.util.Arrays;

public class PackageModelDeserializer implements JsonDeserializer<PackageModel> {
    @Override
    public PackageModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        PackageModel retVal = context.deserialize(json, ProductBaseModel.class);
        JsonObject o = json.getAsJsonObject();
        retVal.masks = context.deserialize(o.get("masks"), MaskModel[].class);
        retVal.packageUrl = o.get("package").getAsString();
        // The flag defaults to false when the key is absent.
        retVal.thumbnailsShouldBeTightened = o.has("thumbnailsShouldBeTightened") && o.get("thumbnailsShouldBeTightened").getAsBoolean();

        // The back-link lets a queued mask find its pack's URL when it is downloaded.
        for (MaskModel mask : retVal.masks)
        {
            mask.parentPackage = retVal;
        }

        // Sorted by MaskModel's natural ordering, so list order follows its compareTo rather than
        // the JSON order.
        Arrays.sort(retVal.masks);

        return retVal;
    }
}
