/*
 * Describes one store transaction, built from either a Google Play Billing Purchase or an Amazon
 * IAP PurchaseResponse; setters fill or override fields afterwards. The Google path stores the
 * derived id, the original JSON, the signature and the quantity. The Amazon path stores only the
 * receipt id and receipt JSON, leaving signature null and quantity at its default. The
 * first-for-user, device and application flags start false and change only through their setters.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.amazon.device.iap.model.PurchaseResponse;
import com.android.billingclient.api.Purchase;

import games.my.mrgs.MRGS;
import games.my.mrgs.utils.MRGSStringUtils;

/**
 * @see MRGSBilling
 * @hide
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class BankTransaction implements MRGSBillingEntities.MRGSBankTransaction {
    private String transactionId;
    private String rawStoreResult;
    private String signature;
    private boolean isFirstForUser;
    private boolean isFirstForDevice;
    private boolean isFirstForApplication;
    /**
     * Defaults to one item; only the Google factory overwrites it.
     */
    private int quantity = 1;

    @NonNull
    public static BankTransaction fromPurchase(@NonNull Purchase purchase) {
        BankTransaction transaction = new BankTransaction();
        transaction.transactionId = getTransactionId(purchase);
        transaction.rawStoreResult = purchase.getOriginalJson();
        transaction.signature = purchase.getSignature();
        transaction.quantity = purchase.getQuantity();

        return transaction;
    }

    @NonNull
    public static String getTransactionId(Purchase purchase) {
        // Only the first SKU of the purchase decides which id rule applies.
        String productId = purchase.getSkus().get(0);

        // Тестовые покупки получают каждый раз новый уникальный идентификатор
        if ("android.test.purchased".equals(productId) ||
                "android.test.reward".equals(productId)) {
            // Unique id plus the current Unix time, so repeated test purchases of the same SKU
            // never share an id.
            return MRGS.generateUniqueId() + MRGS.timeUnix();
        }

        // When the store gives no order id, a stable id is derived by hashing the concatenated
        // SKU, purchase time and purchase token, so the same purchase seen twice yields the same
        // id.
        if (MRGSStringUtils.isEmpty(purchase.getOrderId())) {
            return MRGS.md5(productId + purchase.getPurchaseTime() + purchase.getPurchaseToken());
        }

        return purchase.getOrderId();
    }

    @NonNull
    public static BankTransaction fromPurchase(@NonNull PurchaseResponse response) {
        BankTransaction transaction = new BankTransaction();
        transaction.transactionId = response.getReceipt().getReceiptId();
        // The receipt's JSON form is kept as the raw result; this path sets no signature.
        transaction.rawStoreResult = response.getReceipt().toJSON().toString();
        return transaction;
    }

    @Override
    public String getTransactionIdentifier() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    @Override
    public String getRawPurchaseResult() {
        return rawStoreResult;
    }

    public void setRawPurchaseResult(String rawStoreResult) {
        this.rawStoreResult = rawStoreResult;
    }

    @Override
    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    @Override
    public boolean isFirstForUser() {
        return isFirstForUser;
    }

    public void setFirstForUser(boolean firstForUser) {
        isFirstForUser = firstForUser;
    }

    @Override
    public boolean isFirstForDevice() {
        return isFirstForDevice;
    }

    public void setFirstForDevice(boolean firstForDevice) {
        isFirstForDevice = firstForDevice;
    }

    @Override
    public boolean isFirstForApplication() {
        return isFirstForApplication;
    }

    @Override
    public int getQuantity() {
        return quantity;
    }

    public void setFirstForApplication(boolean firstForApplication) {
        isFirstForApplication = firstForApplication;
    }
}
