// Stand-in for a Google Play billing product's details (SkuDetails shape): title, price and description.
package common.util.billing;

public class StoreProduct {
    private final String sku;
    private final String title;
    private final String price;
    private final String description;

    public StoreProduct(String sku, String title, String price, String description) {
        this.sku = sku;
        this.title = title;
        this.price = price;
        this.description = description;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    /** The price, formatted for display. */
    public String getValue() {
        return price;
    }

    public String getDescription() {
        return description;
    }
}
