// Stand-in for the Google Play billing helper's inventory: the products' details and the purchases owned.
package common.util.billing;

import java.util.HashMap;
import java.util.Map;

public class StoreInventory {
    final Map<String, StoreProduct> products = new HashMap<>();
    final Map<String, StorePurchase> purchases = new HashMap<>();

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public StorePurchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    /** The product's details, or null when the store does not know it. */
    public StoreProduct getProductDetails(String sku) {
        return products.get(sku);
    }
}
