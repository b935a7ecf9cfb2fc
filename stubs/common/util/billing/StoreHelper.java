// Stand-in for the Google Play in-app billing helper (IabHelper shape). No store can be reached here, so it answers
// unpaid: setup succeeds, the six subscriptions are listed with a title and a price, no purchase is owned, and a
// purchase flow ends without a purchase. Only test code may record an owned purchase (setOwned).
package common.util.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoreHelper {

    public interface SetupListener {
        void onIabSetupFinished(StoreResult result);
    }

    public interface InventoryListener {
        void onInventoryLoaded(StoreResult result, StoreInventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(StoreResult result, StorePurchase purchase);
    }

    private static final String[][] CATALOGUE = {
            { "city3", "City pass, yearly (store)", "9.99 EUR", "All stations of %s, no ads, for a year" },
            { "country3", "Country pass, yearly (store)", "19.99 EUR", "All cities of %s, no ads, for a year" },
            { "world3", "World pass, yearly (store)", "29.99 EUR", "Every city in the world, no ads, for a year" },
            { "city4", "City pass (store)", "1.99 EUR", "All stations of %s, no ads, for a month" },
            { "country4", "Country pass (store)", "3.99 EUR", "All cities of %s, no ads, for a month" },
            { "world4", "World pass (store)", "5.99 EUR", "Every city in the world, no ads, for a month" },
    };

    private static final Map<String, String> owned = new HashMap<>();

    /** Test code only: records an owned purchase of sku with its payload (null removes it). */
    public static void setOwned(String sku, String developerPayload) {
        if (developerPayload == null) {
            owned.remove(sku);
        } else {
            owned.put(sku, developerPayload);
        }
    }

    public boolean asyncInProgress;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean disposed;
    private int purchaseRequestCode = -1;
    private PurchaseListener purchaseListener;

    public StoreHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(final SetupListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new StoreResult(StoreResult.OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus, final InventoryListener listener) {
        asyncInProgress = true;
        post(new Runnable() {
            @Override
            public void run() {
                StoreInventory inventory = new StoreInventory();
                for (String[] product : CATALOGUE) {
                    if (querySkuDetails && (skus == null || skus.contains(product[0]))) {
                        inventory.products.put(product[0], new StoreProduct(product[0], product[1], product[2], product[3]));
                    }
                    if (owned.containsKey(product[0])) {
                        inventory.purchases.put(product[0], new StorePurchase(product[0], owned.get(product[0])));
                    }
                }
                asyncInProgress = false;
                listener.onInventoryLoaded(new StoreResult(StoreResult.OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    /** Starts a purchase: the stand-in store has no payment, so the flow ends as cancelled, without a purchase. */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener, String developerPayload) {
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                handleActivityResult(purchaseRequestCode, Activity.RESULT_CANCELED, null);
            }
        });
    }

    /** Hands an activity result to the pending purchase flow; false when it is not the flow's request. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        PurchaseListener listener = purchaseListener;
        purchaseListener = null;
        purchaseRequestCode = -1;
        if (!disposed) {
            listener.onPurchaseFinished(new StoreResult(StoreResult.USER_CANCELED, "Purchase not completed."), null);
        }
        return true;
    }

    public void dispose() {
        disposed = true;
        purchaseListener = null;
    }

    private void post(final Runnable r) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) {
                    r.run();
                }
            }
        });
    }
}
