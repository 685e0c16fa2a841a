package com.meldebex.mobile.gps.pipenetwork.util;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.shadows.ShadowActivity;

import appstore.AppStore;

/**
 * Test support only: an app store on which the user pays, put in IabHelper's place by a test
 * (install) instead of the unpaid stand-in, and its buy screen (pay).
 */
public final class PaidStore extends AppStore {
    private final Map<String, Bundle> owned = new LinkedHashMap<>();   // sku -> bought item
    private int orders;

    public static PaidStore install() {
        PaidStore s = new PaidStore();
        IabHelper.store = s;
        return s;
    }

    public static void uninstall() {
        IabHelper.store = new AppStore();
    }

    @Override
    public synchronized Bundle getOwnedItems(String packageName) {
        Bundle b = new Bundle();
        b.putInt(RESPONSE, OK);
        b.putParcelableArrayList(ITEMS, new ArrayList<>(owned.values()));
        return b;
    }

    @Override
    public synchronized Bundle getBuyIntent(String packageName, String sku, String payload) {
        Bundle b = new Bundle();
        b.putInt(RESPONSE, owned.containsKey(sku) ? ITEM_ALREADY_OWNED : OK);
        b.putParcelable(BUY_INTENT, new Intent("appstore.BUY").putExtra(SKU, sku).putExtra(PAYLOAD, payload));
        return b;
    }

    @Override
    public synchronized int consume(String packageName, String token) {
        for (Bundle item : owned.values()) {
            if (item.getString(TOKEN).equals(token)) {
                owned.remove(item.getString(SKU));
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }

    /** The buy screen the activity started last: the user pays; the result goes back to the activity. Returns the sku. */
    public String pay(Activity act) {
        Intent buy = null;
        for (ShadowActivity.IntentForResult i; (i = shadowOf(act).getNextStartedActivityForResult()) != null; )
            if ("appstore.BUY".equals(i.intent.getAction())) buy = i.intent;
        Bundle item = new Bundle();
        synchronized (this) {
            orders++;
            item.putString(SKU, buy.getStringExtra(SKU));
            item.putString(ORDER_ID, "TEST.ORDER." + orders);
            item.putString(TOKEN, "token" + orders);
            item.putString(PAYLOAD, buy.getStringExtra(PAYLOAD));
            owned.put(buy.getStringExtra(SKU), item);
        }
        shadowOf(act).receiveResult(buy, Activity.RESULT_OK, new Intent().putExtra(RESPONSE, OK).putExtras(item));
        return buy.getStringExtra(SKU);
    }
}
