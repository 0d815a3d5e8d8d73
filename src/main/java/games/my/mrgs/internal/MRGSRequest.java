/*
 * Subclasses fill the three maps in their constructors and setters, and build wraps them into the
 * shape MRGSTransferManager sends. GET becomes URL query pairs, POST becomes the JSON body, and
 * SENDING_PARAMS steers queuing and reaches the reply delegates.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;

/**
 * A request to the SDK server: GET and POST values, and SENDING_PARAMS that stay on the device.
 */
public class MRGSRequest {
    protected final MRGSMap mGet = new MRGSMap();
    protected final MRGSMap mPost = new MRGSMap();
    protected final MRGSMap mSendingParams = new MRGSMap();

    public MRGSRequest() {
    }

    /**
     * The request map {GET, POST, SENDING_PARAMS} that MRGSTransferManager sends.
     */
    @NonNull
    public MRGSMap build() {
        MRGSMap request = new MRGSMap();
        request.put("GET", mGet);
        request.put("POST", mPost);
        request.put("SENDING_PARAMS", mSendingParams);
        return request;
    }

    /**
     * Asks the server to validate a purchase receipt.
     */
    public static class BankCheckReceipt extends MRGSRequest {

        /**
         * @param paymentStatOnly true when the purchase is only reported, so that billing ignores the reply
         */
        public BankCheckReceipt(boolean paymentStatOnly) {
            // The action names the server endpoint and picks which delegates hear the reply.
            mGet.put("action", "BankCheckReceipt");
            mSendingParams.put("PAYMENT_STAT_ONLY", paymentStatOnly);
            // SEND_NOW makes the transfer manager send at once instead of waiting out its buffer
            // delay.
            mSendingParams.put("SEND_NOW", true);
        }

        /**
         * The price goes into POST as a number, not a string, unlike the other fields.
         */
        public BankCheckReceipt setPrice(double price, String currency) {
            mPost.put("price", price);
            mPost.put("currency", currency);
            return this;
        }

        public BankCheckReceipt setProductDescription(String description) {
            return post("productDescription", description);
        }

        public BankCheckReceipt setProductTitle(String title) {
            return post("productTitle", title);
        }

        public BankCheckReceipt setProductSku(String sku) {
            return post("productSku", sku);
        }

        public BankCheckReceipt setTransactionReceipt(String receipt) {
            return post("transactionReceipt", receipt);
        }

        public BankCheckReceipt setTransactionId(String transactionId) {
            return post("transactionId", transactionId);
        }

        public BankCheckReceipt setDeveloperPayload(String payload) {
            return post("developerPayload", payload);
        }

        public BankCheckReceipt setBilling(String billing) {
            return post("billing", billing);
        }

        public BankCheckReceipt setUserId(String userId) {
            return post("userId", userId);
        }

        public BankCheckReceipt setProductType(String type) {
            return post("productType", type);
        }

        /**
         * A value that stays on the device and comes back with the answer, e.g. a store's item for analytics.
         */
        public BankCheckReceipt setSendingParam(String key, Object value) {
            // Unlike the other setters, this writes to SENDING_PARAMS, which the transfer manager
            // never puts into the URL or the body.
            mSendingParams.put(key, value);
            return this;
        }

        /**
         * Shared by the string setters: writes one POST field and returns this so calls chain,
         * e.g. new BankCheckReceipt(false).setProductSku(sku).setTransactionId(id).
         */
        private BankCheckReceipt post(String key, String value) {
            mPost.put(key, value);
            return this;
        }
    }
}
