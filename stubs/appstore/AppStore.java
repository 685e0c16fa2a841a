// Stand-in for the device's app store: the in-app billing service of the store app, which the
// app's util.IabHelper talks to. No store is available here, so this plain stand-in answers as
// the store does for a user who has paid for nothing: billing is there, the items the app asks
// about are "not available" and have no price, the user owns nothing, a buy request is refused
// (ITEM_UNAVAILABLE, no purchase completes) and there is nothing to consume. No start option,
// setting or date changes these answers; only a test can put another AppStore in its place.
package appstore;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class AppStore {
    /** Response codes of the store. */
    public static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ERROR = 6,
            ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

    /** Keys of the answers: a response code, a list of items, one item's fields, the buy screen's intent. */
    public static final String RESPONSE = "response", ITEMS = "items", SKU = "sku", TITLE = "title", PRICE = "price",
            DESCRIPTION = "description", ORDER_ID = "orderId", TOKEN = "token", PAYLOAD = "payload", BUY_INTENT = "buyIntent";

    /** Whether the store sells in-app items to this app: a response code. */
    public int checkBilling(String packageName) {
        return OK;
    }

    /** RESPONSE and ITEMS: one Bundle (SKU, TITLE, PRICE, DESCRIPTION) per item asked for. */
    public Bundle getItemDetails(String packageName, List<String> skus) {
        ArrayList<Bundle> items = new ArrayList<>();
        for (String sku : skus) {
            Bundle item = new Bundle();
            item.putString(SKU, sku);
            item.putString(TITLE, sku + " (not available)");
            item.putString(PRICE, "not available");
            item.putString(DESCRIPTION, "not available");
            items.add(item);
        }
        return answer(OK, items);
    }

    /** RESPONSE and ITEMS: one Bundle (SKU, ORDER_ID, TOKEN, PAYLOAD) per item the user owns. */
    public Bundle getOwnedItems(String packageName) {
        return answer(OK, new ArrayList<Bundle>());
    }

    /**
     * RESPONSE and, when it is OK, BUY_INTENT: the store's buy screen, to be started for a result.
     * That screen's result carries RESPONSE and the bought item's SKU, ORDER_ID, TOKEN, PAYLOAD.
     */
    public Bundle getBuyIntent(String packageName, String sku, String payload) {
        Bundle b = new Bundle();
        b.putInt(RESPONSE, ITEM_UNAVAILABLE);
        return b;
    }

    /** Uses up an owned item (its TOKEN): a response code. */
    public int consume(String packageName, String token) {
        return ITEM_NOT_OWNED;
    }

    private static Bundle answer(int response, ArrayList<Bundle> items) {
        Bundle b = new Bundle();
        b.putInt(RESPONSE, response);
        b.putParcelableArrayList(ITEMS, items);
        return b;
    }
}
