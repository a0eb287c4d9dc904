/*
 * Builds a ManifestModel from a JSON object by reading only its packages array, which the Gson
 * context decodes as PackageModel[] through the package deserializer registered with it.
 */
package com.ellerix.mojomasksandroid.repositories.gsonmodelrepository;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.ellerix.mojomasksandroid.datamodels.ManifestModel;
import com.ellerix.mojomasksandroid.datamodels.PackageModel;

import java.lang.reflect.Type;

public class ManifestModelDeserializer implements JsonDeserializer<ManifestModel> {
    @Override
    public ManifestModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        ManifestModel retVal = new ManifestModel();
        // Other keys in the object are ignored; a missing packages key hands null to the context.
        retVal.packages = context.deserialize(json.getAsJsonObject().get("packages"), PackageModel[].class);
        return retVal;
    }
}
