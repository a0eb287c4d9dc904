/*
 * Creates either a PackageModel or a MaskModel and fills the fields they share. The presence of a
 * masks key chooses the subclass and which key names the type. The subclass deserializers call
 * this one and then add their own fields.
 */
package com.ellerix.mojomasksandroid.repositories.gsonmodelrepository;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.ellerix.miscutilsandroid.SerializationUtils;
import com.ellerix.mojomasksandroid.datamodels.MaskModel;
import com.ellerix.mojomasksandroid.datamodels.PackageModel;
import com.ellerix.mojomasksandroid.datamodels.ProductBaseModel;

import java.lang.reflect.Type;

public class ProductBaseModelDeserializer implements JsonDeserializer<ProductBaseModel> {
    @Override
    public ProductBaseModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        ProductBaseModel retVal;
        JsonObject o = json.getAsJsonObject();

        // Example: an object with masks becomes a PackageModel typed from packageType; one without
        // masks becomes a MaskModel typed from maskType.
        if (o.has("masks")) {
            PackageModel retPackage = new PackageModel();
            retVal = retPackage;
            // Enum.valueOf throws for a name that is not a ProductType constant, and the key must
            // be present.
            retPackage.type = Enum.valueOf(ProductBaseModel.ProductType.class, o.get("packageType").getAsString());
        } else {
            MaskModel retMask = new MaskModel();
            retVal = retMask;
            retMask.type = Enum.valueOf(ProductBaseModel.ProductType.class, o.get("maskType").getAsString());
        }

        // dateModified, _id, order, name, productId and thumbnail are required; a missing key
        // throws when its value is read.
        retVal.dateModified = SerializationUtils.parseDate(o.get("dateModified").getAsString());
        // description and price are optional and default to an empty string.
        retVal.description = o.has("description") ? o.get("description").getAsString() : "";
        retVal.id = o.get("_id").getAsString();
        retVal.order = o.get("order").getAsInt();
        retVal.name = o.get("name").getAsString();
        retVal.productId = o.get("productId").getAsString();
        retVal.price = o.has("price") ? o.get("price").getAsString() : "";
        retVal.thumbnailUrl = o.get("thumbnail").getAsString();

        return retVal;
    }
}
