package com.amazon.device.iap.model;

/**
 * Stand-in for Amazon IAP's purchase answer (not served here): the receipt of a paid purchase, or
 * why there is none.
 */
public final class PurchaseResponse {
    /**
     * Lacks the Amazon statuses ALREADY_PURCHASED and NOT_SUPPORTED.
     */
    public enum RequestStatus { SUCCESSFUL, FAILED, INVALID_SKU }

    private final RequestStatus requestStatus;
    private final Receipt receipt;

    public PurchaseResponse(RequestStatus requestStatus, Receipt receipt) {
        this.requestStatus = requestStatus;
        this.receipt = receipt;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public Receipt getReceipt() {
        return receipt;
    }
}
