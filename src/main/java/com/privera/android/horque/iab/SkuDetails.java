/*
 * Reads a listing's productId and price from its JSON, giving empty strings for missing fields and
 * throwing only for malformed JSON.
 */
package com.privera.android.horque.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's listing, from the billing service's JSON.
 */
public class SkuDetails {
    private final String sku;
    private final String price;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        sku = o.optString("productId");
        price = o.optString("price");
    }

    public String getSku() { return sku; }
    public String getPrice() { return price; }
}
