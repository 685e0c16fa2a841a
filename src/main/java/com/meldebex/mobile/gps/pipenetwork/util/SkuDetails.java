package com.meldebex.mobile.gps.pipenetwork.util;

/** What the store tells about an item it sells: title, price and description as it shows them. */
public class SkuDetails {
    String mTitle;
    String mPrice;
    String mDescription;

    SkuDetails(String title, String price, String description) {
        mTitle = title;
        mPrice = price;
        mDescription = description;
    }

    public String getTitle() { return mTitle; }

    public String getPrice() { return mPrice; }

    public String getDescription() { return mDescription; }
}
