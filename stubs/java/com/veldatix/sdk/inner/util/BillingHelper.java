// Billing stand-in for the Google Play billing helper: answers unpaid; only a test's allowNextPurchase() lets a purchase through.
package com.veldatix.sdk.inner.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class BillingHelper {
    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface InventoryListener {
        void onQueryFinished(BillingResult result, Inventory inventory);
    }

    public interface ConsumeListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    public static final String ACTION_BILLING = "com.veldatix.stub.BILLING";
    public static final String EXTRA_SKU = "sku";
    public static final String EXTRA_PAYLOAD = "developer_payload";
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static final AtomicBoolean allowNext = new AtomicBoolean();
    private boolean debug;
    private PurchaseListener purchaseListener;
    private int requestCode;
    private String sku, payload;

    public BillingHelper(Context context, String publicKey) {
    }

    // for tests only: the next completed purchase flow is paid
    public static void allowNextPurchase() {
        allowNext.set(true);
    }

    public void enableDebugLogging(boolean enable) {
        debug = enable;
    }

    public void startSetup(SetupListener listener) {
        // Reports success at once; setup against Google Play can fail when billing is unavailable.
        listener.onSetupFinished(new BillingResult(BillingResult.OK, "Setup successful."));
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener, String developerPayload) {
        log("launchPurchaseFlow " + sku);
        this.purchaseListener = listener;
        this.requestCode = requestCode;
        this.sku = sku;
        this.payload = developerPayload;
        activity.startActivityForResult(new Intent(ACTION_BILLING).putExtra(EXTRA_SKU, sku)
                .putExtra(EXTRA_PAYLOAD, developerPayload), requestCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchaseListener == null || requestCode != this.requestCode) return false;
        PurchaseListener listener = purchaseListener;
        purchaseListener = null;
        if (resultCode != Activity.RESULT_OK) {
            listener.onPurchaseFinished(new BillingResult(BillingResult.USER_CANCELED, "User cancelled."), null);
        } else if (!allowNext.getAndSet(false)) {
            listener.onPurchaseFinished(new BillingResult(BillingResult.USER_CANCELED, "Not paid."), null);
        } else {
            Purchase purchase = new Purchase(sku, "GPA." + UUID.randomUUID(), payload, UUID.randomUUID().toString());
            synchronized (owned) {
                // An sku already owned is replaced; Google Play refuses to sell an unconsumed item
                // again (ITEM_ALREADY_OWNED).
                owned.put(sku, purchase);
            }
            log("purchased " + purchase);
            listener.onPurchaseFinished(new BillingResult(BillingResult.OK, "Success"), purchase);
        }
        return true;
    }

    public void queryInventoryAsync(InventoryListener listener) {
        Inventory inventory;
        synchronized (owned) {
            // The listener runs before this method returns, on the caller's thread, and the
            // inventory is only this process's static map, whereas Google Play keeps purchases per
            // account.
            inventory = new Inventory(new LinkedHashMap<>(owned));
        }
        listener.onQueryFinished(new BillingResult(BillingResult.OK, "Inventory refresh successful."), inventory);
    }

    public void consumeAsync(Purchase purchase, ConsumeListener listener) {
        boolean removed;
        synchronized (owned) {
            removed = owned.remove(purchase.getSku(), purchase);
        }
        log("consume " + purchase.getSku() + ": " + removed);
        listener.onConsumeFinished(purchase, removed ? new BillingResult(BillingResult.OK, "Successful consume of sku " + purchase.getSku())
                : new BillingResult(BillingResult.ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku()));
    }

    public void dispose() {
        purchaseListener = null;
    }

    private void log(String message) {
        if (debug) Log.d("BillingHelper", message);
    }
}
