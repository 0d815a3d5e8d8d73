/*
 * Stand-in for Google Play Billing's BillingFlowParams (com.android.billingclient:billing), which is
 * not served here: the product to buy and the buyer's obfuscated account and profile ids.
 */
package com.android.billingclient.api;

public final class BillingFlowParams {
    private SkuDetails skuDetails;
    private String obfuscatedAccountId;
    private String obfuscatedProfileId;

    private BillingFlowParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public String getObfuscatedAccountId() {
        return obfuscatedAccountId;
    }

    public String getObfuscatedProfileId() {
        return obfuscatedProfileId;
    }

    public static final class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            params.obfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        public Builder setObfuscatedProfileId(String obfuscatedProfileId) {
            params.obfuscatedProfileId = obfuscatedProfileId;
            return this;
        }

        /**
         * Checks nothing and returns the builder's single instance, so later setters still change
         * it; the real build() throws without SkuDetails.
         */
        public BillingFlowParams build() {
            return params;
        }
    }
}
