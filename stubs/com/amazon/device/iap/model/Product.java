/*
 * Holds five values fixed by the constructor; each getter returns its argument unchanged, null
 * included.
 */
package com.amazon.device.iap.model;

/**
 * Stand-in for an Amazon IAP catalogue product (not served here).
 */
public final class Product {
    public enum ProductType { CONSUMABLE, ENTITLED, SUBSCRIPTION }

    private final String sku;
    private final ProductType productType;
    private final String price;
    private final String title;
    private final String description;

    public Product(String sku, ProductType productType, String price, String title, String description) {
        this.sku = sku;
        this.productType = productType;
        this.price = price;
        this.title = title;
        this.description = description;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return productType;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
