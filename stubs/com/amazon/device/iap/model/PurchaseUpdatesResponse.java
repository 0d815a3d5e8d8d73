package com.amazon.device.iap.model;

import java.util.List;

/**
 * Stand-in for Amazon IAP's purchase updates answer (not served here): the receipts the user owns.
 */
public final class PurchaseUpdatesResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED }

    private final RequestStatus requestStatus;
    /**
     * There is no hasMore flag: the Amazon answer can come in pages, this one never does.
     */
    private final List<Receipt> receipts;

    public PurchaseUpdatesResponse(RequestStatus requestStatus, List<Receipt> receipts) {
        this.requestStatus = requestStatus;
        this.receipts = receipts;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public List<Receipt> getReceipts() {
        return receipts;
    }
}
