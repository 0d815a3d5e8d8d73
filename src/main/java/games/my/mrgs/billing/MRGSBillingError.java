/*
 * Builds billing errors tagged with a store domain string, so a receiver can tell which backend
 * reported a failure. The integer codes cover SDK-level failures, and each static factory binds
 * one domain to a caller-supplied code and description. The constructor is private, so these
 * factories are the only way to create one.
 */
package games.my.mrgs.billing;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@SuppressWarnings("unused")
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class MRGSBillingError extends MRGSError {

	/**
	 * Source-only annotation: it lets lint check that an int argument is one of these codes and
	 * leaves nothing behind at runtime.
	 */
	@IntDef({UnknownError, InnerError, PurchasesAreUnavailableForUser, InvalidProductIdentifier, DiscountSignatureRequestFailed,
			ValidationFailed_PurchaseIsInvalid, ValidationIsPending_ServerUnreachable})
	@Retention(RetentionPolicy.SOURCE)
	public @interface ErrorCode {}

	public static final int UnknownError = 0;
	public static final int InnerError = 1;
	public static final int PurchasesAreUnavailableForUser = 2;
	public static final int InvalidProductIdentifier = 3;
	public static final int DiscountSignatureRequestFailed = 4;

	/**
	 * Codes 5 and 6 separate a purchase the server rejected from one whose check could not reach
	 * the server and is still pending.
	 */
	public static final int ValidationFailed_PurchaseIsInvalid = 5;
	public static final int ValidationIsPending_ServerUnreachable = 6;

	public static final String GOOGLE_DOMAIN = "com.google";
	public static final String AMAZON_DOMAIN = "com.amazon";
	public static final String SAMSUNG_DOMAIN = "com.samsung";
	public static final String HUAWEI_DOMAIN = "com.huawei";
	public static final String FACEBOOK_CLOUD_DOMAIN = "com.facebook.cloud";
	public static final String MY_GAMES_DOMAIN = "my.games";

	public static MRGSError GoogleBillingError(int code, String description) {
		return new MRGSBillingError(GOOGLE_DOMAIN, code, description);
	}

	/**
	 * Uses MRGS_DOMAIN from the parent class instead of a store domain, for errors raised by the
	 * SDK itself.
	 */
	public static MRGSError MRGSBillingError(int code, String description) {
		return new MRGSBillingError(MRGS_DOMAIN, code, description);
	}

	public static MRGSError AmazonError(int code, String description) {
		return new MRGSBillingError(AMAZON_DOMAIN, code, description);
	}

	public static MRGSError SamsungError(int code, String description) {
		return new MRGSBillingError(SAMSUNG_DOMAIN, code, description);
	}

	public static MRGSError HuaweiError(int code, String description) {
		return new MRGSBillingError(HUAWEI_DOMAIN, code, description);
	}

	public static MRGSError facebookError(int code, String description) {
		return new MRGSBillingError(FACEBOOK_CLOUD_DOMAIN, code, description);
	}

	public static MRGSError MyGamesBillingError(int code, String description) {
		return new MRGSBillingError(MY_GAMES_DOMAIN, code, description);
	}

	/**
	 * Used when a purchase is tried with no known user; it carries code
	 * PurchasesAreUnavailableForUser under the SDK domain.
	 */
	@NonNull public static MRGSError unknownUser() {
		return MRGSBillingError(
				MRGSBillingError.PurchasesAreUnavailableForUser,
				"[MRGS] BuyItem: current user is unknown! Payment is not available! " +
						"See more https://sdk-docs.example/Doc/en/payments/integration/base/#bank-user"
		);
	}

	private MRGSBillingError(String domain, int code, String description) {
		super(domain, code, description);
	}
}
