/*
 * Decodes one mask by letting the context build the shared fields through ProductBaseModel.class,
 * then adding the model string.
 */
package com.ellerix.mojomasksandroid.repositories.gsonmodelrepository;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.ellerix.mojomasksandroid.datamodels.MaskModel;
import com.ellerix.mojomasksandroid.datamodels.ProductBaseModel;

import java.lang.reflect.Type;

public class MaskModelDeserializer implements JsonDeserializer<MaskModel>
{
    @Override
    public MaskModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        MaskModel retVal = context.deserialize(json, ProductBaseModel.class);
        // A mask without a model key fails here, since get returns null and getAsString is then
        // called on it.
        retVal.model = json.getAsJsonObject().get("model").getAsString();
        return retVal;
    }
}
