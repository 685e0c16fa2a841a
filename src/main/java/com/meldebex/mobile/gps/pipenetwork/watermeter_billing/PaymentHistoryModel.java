/*
 * Holds one payment row: receipt number, amount and pay date as text, with plain getters and
 * setters.
 */
package com.meldebex.mobile.gps.pipenetwork.watermeter_billing;

public class PaymentHistoryModel {
    int receipt_no;
    private String amount;
    private String paydate;

    /**
     * Arguments come in the order pay date, receipt number, amount, which differs from the field
     * order.
     */
    public PaymentHistoryModel(String paydate, int receipt_no, String amount) {
        this.amount = amount;
        this.paydate = paydate;
        this.receipt_no = receipt_no;
    }

    public String getPaydate() {
        return paydate;
    }

    public void setPaydate(String paydate) {
        this.paydate = paydate;
    }

    public int getReceipt_no() {
        return receipt_no;
    }

    public void setReceipt_no(int receipt_no) {
        this.receipt_no = receipt_no;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}
