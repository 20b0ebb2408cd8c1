/*
 * Parses the store's purchase JSON once, at construction, and keeps the raw text and the signature
 * so they can be passed on unchanged. productId and purchaseToken are required, and JSONException
 * is thrown when either is absent. orderId is optional and becomes "" when missing.
 */
package info.zenberex.fwe.emisuri.billing;

import org.json.JSONException;
import org.json.JSONObject;

// ストアから返された購入データ（INAPP_PURCHASE_DATA）と署名
public class Purchase {
    private final String originalJson;
    private final String signature;
    private final String orderId;
    private final String sku;
    private final String token;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.orderId = o.optString("orderId");
        this.sku = o.getString("productId");
        this.token = o.getString("purchaseToken");
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
