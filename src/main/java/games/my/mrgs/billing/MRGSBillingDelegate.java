/*
 * Receives the outcome of each billing request: products loaded or failed, every purchase as a
 * success, failure or cancellation, and the end of a restore.
 */
package games.my.mrgs.billing;

/**
 * The game's billing callbacks. Stores call them on the UI thread.
 */
public interface MRGSBillingDelegate {

	void onReceiveProductsResponse(MRGSBillingEntities.MRGSBankProductsResponse response);

	void onReceiveProductsError(MRGSBillingEntities.MRGSBankProductsResponse response);

	void onReceiveSuccessfulPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result);

	void onReceiveFailedPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result);

	void onReceiveCancelledPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result);

	void onTransactionsRestoreCompleted();
}
