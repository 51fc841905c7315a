/*
 * Wraps one JSON product record, keeping the raw text for toString and exposing its productId.
 */
package app.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    String productId;
    String json;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        json = jsonSkuDetails;
        JSONObject o = new JSONObject(json);
        // optString gives an empty string when the key is missing, so productId is never null.
        productId = o.optString("productId");
        String type = o.optString("type");
        String price = o.optString("price");
        String title = o.optString("title");
        String description = o.optString("description");
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
