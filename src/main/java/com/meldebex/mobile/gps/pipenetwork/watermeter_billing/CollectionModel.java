/*
 * Holds one collection row for display: an int bill number, and a date, amount and late due kept
 * as strings exactly as received. The values are set once in the constructor and only read back
 * through getters.
 */
package com.meldebex.mobile.gps.pipenetwork.watermeter_billing;

/**
 * One collection row: bill number, date, amount and late due, shown as given.
 */
public class CollectionModel {
    private int billno;
    private String date;
    private String amount;
    private String lateDue;

    public CollectionModel(int billno, String date, String amount, String lateDue) {
        this.billno = billno;
        this.date = date;
        this.amount = amount;
        this.lateDue = lateDue;
    }

    public int getBillno() {
        return billno;
    }

    public String getDate() {
        return date;
    }

    public String getAmount() {
        return amount;
    }

    public String getLateDue() {
        return lateDue;
    }
}
