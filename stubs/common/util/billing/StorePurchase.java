// Stand-in for a Google Play billing purchase (Purchase shape): the product and the payload given at purchase time.
package common.util.billing;

public class StorePurchase {
    private final String sku;
    private final String developerPayload;

    public StorePurchase(String sku, String developerPayload) {
        this.sku = sku;
        this.developerPayload = developerPayload == null ? "" : developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
