/*
 * Maps each owned item's SKU to its Purchase and is filled during an inventory query. A purchase
 * with a repeated SKU replaces the earlier one, and unowned SKUs give null.
 */
package info.zenberex.fwe.emisuri.billing;

import java.util.HashMap;
import java.util.Map;

// 購入済みアイテム（SKU -> Purchase）
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
