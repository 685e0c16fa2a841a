package com.meldebex.mobile.gps.pipenetwork.util;

import java.util.HashMap;
import java.util.Map;

/** The result of an inventory query: the items the user owns and the details of the items asked about. */
public class Inventory {
    Map<String, Purchase> mPurchases = new HashMap<>();
    Map<String, SkuDetails> mSkuDetails = new HashMap<>();

    /** The owned item, or null when the user does not own it. */
    public Purchase getPurchase(String sku) { return mPurchases.get(sku); }

    /** The item's details, or null when they were not asked for or the store does not know it. */
    public SkuDetails getSkuDetails(String sku) { return mSkuDetails.get(sku); }
}
