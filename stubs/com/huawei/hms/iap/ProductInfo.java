/*
 * Holds seven catalogue values fixed by the constructor; no getter derives one from another, so
 * price, microsPrice and currency may disagree.
 */
package com.huawei.hms.iap;

/**
 * Stand-in for a Huawei in-app purchases catalogue product (not served here). The price type is
 * {@link IapClient#CONSUMABLE} or another store type.
 */
public final class ProductInfo {
    private final String productId;
    private final int priceType;
    private final String price;
    private final long microsPrice;
    private final String currency;
    private final String productName;
    private final String productDesc;

    public ProductInfo(String productId, int priceType, String price, long microsPrice, String currency,
                       String productName, String productDesc) {
        this.productId = productId;
        this.priceType = priceType;
        this.price = price;
        this.microsPrice = microsPrice;
        this.currency = currency;
        this.productName = productName;
        this.productDesc = productDesc;
    }

    public String getProductId() {
        return productId;
    }

    public int getPriceType() {
        return priceType;
    }

    public String getPrice() {
        return price;
    }

    public long getMicrosPrice() {
        return microsPrice;
    }

    public String getCurrency() {
        return currency;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductDesc() {
        return productDesc;
    }
}
