/*
 * Defines the abstract billing API that each store backend implements and hands out one shared
 * entry point to it. getInstance lazily builds a BillingWrapper, so the returned object forwards
 * to whatever backend the billing module installs later. notifyMRGSAboutConsume is shared by every
 * subclass: it checks its two arguments and queues a secure, send-now request reporting a finished
 * receipt.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.utils.MRGSStringUtils;

@SuppressWarnings("unused")
public abstract class MRGSBilling {

	public interface MRGSBillingAvailableCallback {
		void onAvailable(boolean isAvailable);
	}

	public static final String BILLING_GOOGLE = "google";
	public static final String BILLING_AMAZON = "amazon";
	public static final String BILLING_SAMSUNG = "samsung";
	public static final String BILLING_FACEBOOK_CLOUD = "facebook-cloud";
	public static final String BILLING_HUAWEI = "huawei";
	public static final String BILLING_MY_GAMES = "my-games";
	public static final String BILLING_UNKNOWN = "unknown";

	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully built wrapper to
	 * other threads.
	 */
	private static volatile MRGSBilling instance;

	@Deprecated public static boolean isInstantiated() {
		// The cast holds because getInstance only ever creates a BillingWrapper.
		return ((BillingWrapper)getInstance()).isInitialised();
	}

	@NonNull public static MRGSBilling getInstance() {
		MRGSBilling local = instance;
		// The fast path reads the field once without locking; the second read inside the lock
		// stops two threads from each creating a wrapper.
		if (local == null) {
			synchronized (MRGSBilling.class) {
				local = instance;
				if (local == null) {
					instance = local = new BillingWrapper();
				}
			}
		}
		return local;
	}

	protected MRGSBilling() {
		super();
	}

	public abstract void setDelegate(@Nullable MRGSBillingDelegate delegate);

	@Nullable public abstract MRGSBillingProduct getProductInfo(String productId);

	public abstract void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request);

	public abstract void buyItem(String itemId);

	public abstract void buyItem(String itemId, String developerPayload);

	public abstract void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request);

	public abstract void redeemPromoCode(String promoCode);

	public abstract void restoreTransaction();

	public abstract void autoRestoreTransactions(boolean enable);

	public abstract String getBillingName();

	public abstract boolean isBillingAvailable(Context context);

	public abstract void isBillingAvailable(@NonNull Context context, @Nullable MRGSBillingAvailableCallback availableListener);

	public abstract void openSubscriptionManager(@NonNull Activity activity);

	public final void notifyMRGSAboutConsume(@NonNull String consumedTransactionIdentifier, @NonNull String consumedTransactionSignature) {
		MRGSLog.function(true);
		// Either argument empty stops the call with a logged error, and nothing is queued.
		if (MRGSStringUtils.isEmpty(consumedTransactionIdentifier)) {
			MRGSLog.error("#notifyMRGSAboutConsume failed, cause: sku cannot be null or empty.");
			return;
		}
		if (MRGSStringUtils.isEmpty(consumedTransactionSignature)) {
			MRGSLog.error("#notifyMRGSAboutConsume failed, cause: transactionId cannot be null or empty.");
			return;
		}
		// Request layout: GET carries the action name, POST the transaction fields and platform,
		// SENDING_PARAMS asks the transfer manager to send immediately over a secure channel.
		MRGSMap params = new MRGSMap();
		params.put("GET", new MRGSMap("action", "BankFinishReceipt"));
		MRGSMap post = new MRGSMap();
		post.put("transactionIdentifier", consumedTransactionIdentifier);
		post.put("transactionId", consumedTransactionSignature);
		post.put("platform", "Android");
		params.put("POST", post);
		MRGSMap sendingParams = new MRGSMap();
		sendingParams.put("SEND_NOW", true);
		sendingParams.put("SECURE", true);
		params.put("SENDING_PARAMS", sendingParams);
		MRGSTransferManager.addToSendingBuffer(params);
	}
}
