package com.meldebex.mobile.gps.pipenetwork.util;

/** An item the user has bought from the store and not yet consumed. */
public class Purchase {
    String mSku;
    String mOrderId;
    String mToken;   // the store's handle for consuming it

    Purchase(String sku, String orderId, String token) {
        mSku = sku;
        mOrderId = orderId;
        mToken = token;
    }

    public String getSku() { return mSku; }

    public String getOrderId() { return mOrderId; }
}
