/*
 * Stand-in for Amazon IAP's PurchaseResponse (the Amazon Appstore SDK), which is not served here: the
 * answer to a purchase. Only the members the shared billing code calls; the Amazon store's issue extends it.
 */
package com.amazon.device.iap.model;

public final class PurchaseResponse {
    private final Receipt receipt;

    public PurchaseResponse(Receipt receipt) {
        this.receipt = receipt;
    }

    public Receipt getReceipt() {
        return receipt;
    }
}
