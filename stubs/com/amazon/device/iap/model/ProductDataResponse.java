package com.amazon.device.iap.model;

import java.util.Map;

/**
 * Stand-in for Amazon IAP's product data answer (not served here): the products found by SKU.
 */
public final class ProductDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED }

    private final RequestStatus requestStatus;
    /**
     * There is no set of unavailable SKUs, which the Amazon answer also gives.
     */
    private final Map<String, Product> productData;

    public ProductDataResponse(RequestStatus requestStatus, Map<String, Product> productData) {
        this.requestStatus = requestStatus;
        this.productData = productData;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public Map<String, Product> getProductData() {
        return productData;
    }
}
