/*
 * Two hooks, one per lifecycle edge, that an implementing store reacts to.
 */
package games.my.mrgs.billing;

import androidx.annotation.RestrictTo;

/**
 * A store that follows the game's activities; BillingWrapper forwards the module's onStart/onStop.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
interface OnLifecycleListener {

	void onStart();

	void onStop();
}
