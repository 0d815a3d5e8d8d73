/*
 * Holds seven values fixed by the constructor; itemPrice and itemPriceString are stored
 * separately, so nothing keeps them in agreement.
 */
package com.samsung.android.sdk.iap.lib.vo;

/**
 * Stand-in for a Samsung in-app purchases catalogue item (not served here).
 */
public final class ProductVo {
    private final String itemId;
    private final boolean consumable;
    private final double itemPrice;
    private final String itemPriceString;
    private final String currencyCode;
    private final String itemName;
    private final String itemDesc;

    public ProductVo(String itemId, boolean consumable, double itemPrice, String itemPriceString, String currencyCode,
                     String itemName, String itemDesc) {
        this.itemId = itemId;
        this.consumable = consumable;
        this.itemPrice = itemPrice;
        this.itemPriceString = itemPriceString;
        this.currencyCode = currencyCode;
        this.itemName = itemName;
        this.itemDesc = itemDesc;
    }

    public String getItemId() {
        return itemId;
    }

    public boolean isConsumable() {
        return consumable;
    }

    public double getItemPrice() {
        return itemPrice;
    }

    public String getItemPriceString() {
        return itemPriceString;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getItemName() {
        return itemName;
    }

    public String getItemDesc() {
        return itemDesc;
    }
}
