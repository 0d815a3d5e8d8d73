/*
 * Records one boolean per user and transaction, marking that the transaction was sent.
 * isTransactionSent reads false for any pair never saved, and saveTransaction stores true through
 * apply, which writes in the background.
 */
package games.my.mrgs.billing;

import android.content.SharedPreferences;

import androidx.annotation.RestrictTo;

import games.my.mrgs.utils.MRGSSharedPreferences;

/**
 * The transactions of non-consumable products that the server has validated, per user, kept across
 * launches in the app's private preferences.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
final class MRGSBillingTransactions {
	private static final String FILE_NAME = "mrgs.billing.transactions";

	MRGSBillingTransactions() {
	}

	boolean isTransactionSent(String transactionId, String userId) {
		return preferences().getBoolean(key(transactionId, userId), false);
	}

	void saveTransaction(String transactionId, String userId) {
		preferences().edit().putBoolean(key(transactionId, userId), true).apply();
	}

	private static String key(String transactionId, String userId) {
		// Keys are userId/transactionId, e.g. user u1 and transaction t9 give "u1/t9", so the same
		// transaction is tracked separately for each user.
		return userId + "/" + transactionId;
	}

	private static SharedPreferences preferences() {
		// Fetched anew on every call rather than kept in a field.
		return MRGSSharedPreferences.newInstance(FILE_NAME);
	}
}
