package com.meldebex.mobile.gps.pipenetwork.watermeter_billing;

/**
 * One bill row. billno is the int key the screen keeps in its selection list. Date, amount and
 * status stay strings and are shown as given.
 */
public class BillingHistoryModel {
    private int billno;
    private String date;
    private String amount;
    private String status;

    public BillingHistoryModel(int billno, String date, String amount, String status) {
        this.billno = billno;
        this.date = date;
        this.amount = amount;
        this.status = status;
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

    public String getStatus() {
        return status;
    }
}
