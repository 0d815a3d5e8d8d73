/*
 * Delegates the public billing API to a swappable backing implementation, so callers can hold the
 * singleton before a store backend is chosen. Until setBase runs, calls go to a BillingStub;
 * afterwards every abstract billing call is forwarded unchanged. Connection start, lifecycle
 * callbacks and purchase-validation results reach the backing object only when it implements the
 * matching interface, otherwise they are dropped silently.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;

@RestrictTo(RestrictTo.Scope.LIBRARY) public final class BillingWrapper extends MRGSBilling
		implements BillingStarter, OnLifecycleListener, OnPurchaseValidationListener {

	/**
	 * Starts as a stub so forwarding calls never hit null before the billing module installs a
	 * real implementation.
	 */
	private MRGSBilling base = new BillingStub();

	/**
	 * The cast is unchecked, so asking for the wrong subtype fails with ClassCastException at the
	 * caller's assignment, not inside this method.
	 */
	@NonNull public <T extends MRGSBilling> T getBase() {
		//noinspection unchecked
		return (T)base;
	}

	public void setBase(@NonNull MRGSBilling base) {
		this.base = base;
	}

	public boolean isInitialised() {
		// A stub counts as uninitialised, so this turns true only after setBase installs a
		// non-stub implementation.
		return base != null && !(base instanceof BillingStub);
	}

	@Override public void startConnection() {
		// Backends that do not implement BillingStarter need no explicit connection and simply
		// skip this call.
		if (base instanceof BillingStarter) {
			((BillingStarter)base).startConnection();
		}
	}

	@Override public void setDelegate(@Nullable MRGSBillingDelegate delegate) {
		base.setDelegate(delegate);
	}

	@Override @Nullable public MRGSBillingProduct getProductInfo(String productId) {
		return base.getProductInfo(productId);
	}

	@Override public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest items) {
		base.requestProductsInfo(items);
	}

	@Override public void buyItem(String itemIdentifier) {
		base.buyItem(itemIdentifier);
	}

	@Override public void buyItem(String itemIdentifier, String developerPayload) {
		base.buyItem(itemIdentifier, developerPayload);
	}

	@Override public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
		base.buyItem(request);
	}

	@Override public void redeemPromoCode(String promoCode) {
		base.redeemPromoCode(promoCode);
	}

	@Override public void restoreTransaction() {
		base.restoreTransaction();
	}

	@Override public void autoRestoreTransactions(boolean enable) {
		base.autoRestoreTransactions(enable);
	}

	@Override public String getBillingName() {
		return base.getBillingName();
	}

	@Override public boolean isBillingAvailable(Context context) {
		return base.isBillingAvailable(context);
	}

	@Override public void isBillingAvailable(@NonNull Context context, @Nullable MRGSBillingAvailableCallback availableListener) {
		base.isBillingAvailable(context, availableListener);
	}

	@Override public void openSubscriptionManager(@NonNull Activity activity) {
		base.openSubscriptionManager(activity);
	}

	@Override public void onStart() {
		if (base instanceof OnLifecycleListener) {
			((OnLifecycleListener)base).onStart();
		}
	}

	@Override public void onStop() {
		if (base instanceof OnLifecycleListener) {
			((OnLifecycleListener)base).onStop();
		}
	}

	/**
	 * The billing module routes server validation answers here; a backend without
	 * OnPurchaseValidationListener ignores them.
	 */
	@Override public void requestSuccess(String responseAsString, String eventId, MRGSMap request) {
		if (base instanceof OnPurchaseValidationListener) {
			((OnPurchaseValidationListener)base).requestSuccess(responseAsString, eventId, request);
		}
	}

	@Override public void requestFail(int errorCode, String errorText, String eventId, MRGSMap request) {
		if (base instanceof OnPurchaseValidationListener) {
			((OnPurchaseValidationListener)base).requestFail(errorCode, errorText, eventId, request);
		}
	}
}
