// Stand-in for Google Play billing's IabHelper. It takes no payment: the purchase flow ends unpaid
// (response 3) unless a test called approveNextPurchase(). Listeners are called at once, on the
// calling thread. The catalogue and the owned purchases are static, like one device's Play store.
package com.bradanix.billing;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class IabHelper {
    private static final Map<String, SkuDetails> catalogue = new HashMap<>();
    private static final Map<String, Purchase> owned = new HashMap<>();
    private static boolean approveNext = false;
    private static int orderCount = 0;

    private final String packageName;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    // test hook: puts a product into the store's catalogue
    public static synchronized void addProduct(SkuDetails details) {
        catalogue.put(details.getSku(), details);
    }

    // test hook: the next launchPurchaseFlow of a known sku is bought
    public static synchronized void approveNextPurchase() {
        approveNext = true;
    }

    /**
     * The public key is ignored here, so no purchase is ever signature-checked, unlike the Play
     * sample's IabHelper, which keeps the key to verify each purchase.
     */
    public IabHelper(Activity ctx, String base64PublicKey) {
        packageName = ctx.getPackageName();
    }

    /**
     * Does nothing here, while the sample's IabHelper turns its debug logging on or off and takes
     * the log tag.
     */
    public void enableDebugLogging(boolean enable, String tag) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        Inventory inv = new Inventory();
        synchronized (IabHelper.class) {
            if (querySkuDetails && moreSkus != null) {
                for (String sku : moreSkus) {
                    if (catalogue.containsKey(sku)) inv.details.put(sku, catalogue.get(sku));
                }
            }
            inv.purchases.putAll(owned);
        }
        listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inv);
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        IabResult result;
        Purchase purchase = null;
        synchronized (IabHelper.class) {
            boolean approved = approveNext;
            approveNext = false;
            if (!catalogue.containsKey(sku)) {
                result = new IabResult(4, "Item unavailable");
            } else if (!approved) {
                result = new IabResult(3, "Billing unavailable: this stand-in takes no payment");
            } else {
                String token = UUID.randomUUID().toString().replace("-", "");
                JSONObject json = new JSONObject();
                try {
                    json.put("orderId", "GPA.STANDIN-" + (++orderCount));
                    json.put("packageName", packageName);
                    json.put("productId", sku);
                    json.put("purchaseTime", System.currentTimeMillis());
                    json.put("purchaseState", 0);
                    json.put("developerPayload", extraData);
                    json.put("purchaseToken", token);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                purchase = new Purchase(sku, json.toString(), extraData, token);
                owned.put(sku, purchase);
                result = new IabResult(0, "Success");
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
    }

    /**
     * Always false here because no purchase activity is started; the sample's IabHelper returns
     * true for its own request code and finishes the purchase there.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        boolean removed;
        synchronized (IabHelper.class) {
            removed = purchase != null && owned.get(purchase.sku) == purchase;
            if (removed) owned.remove(purchase.sku);
        }
        listener.onConsumeFinished(purchase, removed ? new IabResult(0, "Successful consume of sku") : new IabResult(8, "Item not owned"));
    }
}
