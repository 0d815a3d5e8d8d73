/*
 * Receives the outcome of one receipt check, either as a raw answer string or as an error code and
 * text. Both calls also carry the event id and the request map that was sent, so an implementer
 * can find its own pending state from the request.
 */
package games.my.mrgs.billing;

import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;

/**
 * A store that hears the server's "BankCheckReceipt" answers, handed on by MRGSBillingModule.
 * eventId is the answer's "sq" ("" when absent, null when the upload failed); request is the sent request map.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
interface OnPurchaseValidationListener {

	void requestSuccess(String responseAsString, String eventId, MRGSMap request);

	void requestFail(int errorCode, String errorText, String eventId, MRGSMap request);
}
