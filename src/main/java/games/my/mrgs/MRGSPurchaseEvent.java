/*
 * Base of purchases reported outside MRGS billing. Each subclass turns itself into a
 * BankCheckReceipt request map through toRequest. The constructor is package-private, so only
 * subclasses in this package, such as the Google one built by googlePurchase, exist.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.utils.MRGSJson;

/**
 * A purchase made outside MRGS billing, reported through {@link MRGSMetrics#addPurchase}.
 */
public abstract class MRGSPurchaseEvent {

    MRGSPurchaseEvent() {
    }

    /**
     * The BankCheckReceipt request that reports the purchase; its reply is for statistics only.
     */
    @NonNull
    abstract MRGSMap toRequest();

    /**
     * @param skuDetails   the product's JSON as Google Play gives it (productId, price_amount_micros, price_currency_code, type)
     * @param purchaseData the purchase's JSON (orderId, purchaseToken, …)
     */
    @NonNull
    public static GooglePurchaseEvent googlePurchase(@NonNull String skuDetails, @NonNull String purchaseData,
                                                     @NonNull String dataSignature, int quantity) {
        return new GooglePurchaseEvent(skuDetails, purchaseData, dataSignature, quantity);
    }

    public static final class GooglePurchaseEvent extends MRGSPurchaseEvent {
        /**
         * Raw JSON strings as the game passed them; they are parsed only inside toRequest.
         */
        final String skuDetails;
        final String purchaseData;
        final String dataSignature;
        private final int quantity;

        private GooglePurchaseEvent(String skuDetails, String purchaseData, String dataSignature, int quantity) {
            this.skuDetails = skuDetails;
            this.purchaseData = purchaseData;
            this.dataSignature = dataSignature;
            this.quantity = quantity;
        }

        @NonNull
        @Override
        MRGSMap toRequest() {
            // If either JSON fails to parse the map is null, and the product SKU or transaction id
            // below is set to null instead of failing.
            MRGSMap sku = MRGSJson.mapWithString(skuDetails);
            MRGSMap purchase = MRGSJson.mapWithString(purchaseData);
            // The receipt carries the whole purchase JSON as its receipt, the orderId as
            // transaction id, and "google" as billing.
            MRGSRequest.BankCheckReceipt receipt = new MRGSRequest.BankCheckReceipt(true)
                    .setProductSku(sku == null ? null : (String) sku.get("productId"))
                    .setTransactionReceipt(purchaseData)
                    .setTransactionId(purchase == null ? null : (String) purchase.get("orderId"))
                    .setBilling("google");
            MRGSMap request = receipt.build();
            // Relies on build placing an MRGSMap under SENDING_PARAMS; the Google fields and
            // quantity are added to that same map.
            MRGSMap sendingParams = (MRGSMap) request.get("SENDING_PARAMS");
            // The raw SKU JSON, purchase JSON and signature are sent too, beside the fields picked
            // out of them.
            sendingParams.put("GOOGLE_ITEM", skuDetails);
            sendingParams.put("GOOGLE_DATA", purchaseData);
            sendingParams.put("GOOGLE_SIGNATURE", dataSignature);
            sendingParams.put("quantity", quantity);
            return request;
        }
    }
}
