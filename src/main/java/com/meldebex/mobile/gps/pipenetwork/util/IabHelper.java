package com.meldebex.mobile.gps.pipenetwork.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import appstore.AppStore;

/**
 * In-app billing with the device's app store: setup, inventory query (owned items and item
 * details), the purchase flow (the store's buy screen is started for a result with the caller's
 * request code; the activity hands that result back through handleActivityResult) and consuming
 * a bought item. Store calls that may take time run off the UI thread; every listener is called
 * on the UI thread.
 */
public class IabHelper {
    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
    public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

    static final String TAG = "IabHelper";

    /** The device's app store. Tests of this package may put another in its place; the app never does. */
    static AppStore store = new AppStore();

    String mPackageName;
    Handler mUiHandler = new Handler(Looper.getMainLooper());

    // the purchase flow that waits for the buy screen's result
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    /** base64PublicKey (R.string.app_key) is a placeholder and is not used. */
    public IabHelper(Context ctx, String base64PublicKey) {
        mPackageName = ctx.getPackageName();
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        final int response = store.checkBilling(mPackageName);
        mUiHandler.post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(response,
                        response == AppStore.OK ? "Setup successful." : "Billing unavailable."));
            }
        });
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                final Inventory inv = new Inventory();
                Bundle owned = store.getOwnedItems(mPackageName);
                int response = owned.getInt(AppStore.RESPONSE);
                if (response == AppStore.OK) {
                    for (Bundle b : items(owned)) {
                        inv.mPurchases.put(b.getString(AppStore.SKU), new Purchase(b.getString(AppStore.SKU),
                                b.getString(AppStore.ORDER_ID), b.getString(AppStore.TOKEN)));
                    }
                }
                if (response == AppStore.OK && querySkuDetails && moreSkus != null) {
                    Bundle details = store.getItemDetails(mPackageName, moreSkus);
                    response = details.getInt(AppStore.RESPONSE);
                    for (Bundle b : items(details)) {
                        inv.mSkuDetails.put(b.getString(AppStore.SKU), new SkuDetails(b.getString(AppStore.TITLE),
                                b.getString(AppStore.PRICE), b.getString(AppStore.DESCRIPTION)));
                    }
                }
                final IabResult result = new IabResult(response,
                        response == AppStore.OK ? "Inventory refreshed." : "Error refreshing inventory.");
                mUiHandler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(result, inv);
                    }
                });
            }
        }).start();
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        Bundle answer = store.getBuyIntent(mPackageName, sku, extraData);
        final int response = answer.getInt(AppStore.RESPONSE);
        if (response != AppStore.OK) {
            Log.d(TAG, "Buying " + sku + " refused, response " + response);
            mUiHandler.post(new Runnable() {
                public void run() {
                    listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
                }
            });
            return;
        }
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        act.startActivityForResult((Intent) answer.getParcelable(AppStore.BUY_INTENT), requestCode);
    }

    /** The buy screen's result, from the activity's onActivityResult; true when it was the purchase flow's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;

        int response = data != null ? data.getIntExtra(AppStore.RESPONSE, AppStore.ERROR)
                : resultCode == Activity.RESULT_OK ? AppStore.ERROR : AppStore.USER_CANCELED;
        if (resultCode != Activity.RESULT_OK && response == AppStore.OK) response = AppStore.USER_CANCELED;
        if (response != AppStore.OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase not completed."), null);
            return true;
        }
        Purchase purchase = new Purchase(data.getStringExtra(AppStore.SKU), data.getStringExtra(AppStore.ORDER_ID),
                data.getStringExtra(AppStore.TOKEN));
        listener.onIabPurchaseFinished(new IabResult(AppStore.OK, "Success."), purchase);
        return true;
    }

    /** Uses up a bought item; a null purchase (nothing owned) is reported to the listener as a failure. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        if (purchase == null) {
            mUiHandler.post(new Runnable() {
                public void run() {
                    listener.onConsumeFinished(null, new IabResult(AppStore.ITEM_NOT_OWNED, "Item not owned."));
                }
            });
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                int response = store.consume(mPackageName, purchase.mToken);
                final IabResult result = new IabResult(response, (response == AppStore.OK ? "Consumed " : "Error consuming ")
                        + purchase.getSku() + ".");
                mUiHandler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    private static List<Bundle> items(Bundle answer) {
        ArrayList<Bundle> items = answer.getParcelableArrayList(AppStore.ITEMS);
        return items != null ? items : new ArrayList<Bundle>();
    }
}
