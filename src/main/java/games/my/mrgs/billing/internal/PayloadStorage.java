/*
 * Both maps are keyed by SKU and written together by putPayload, so a later buy of the same SKU
 * replaces both the payload and the recorded user. The synchronized wrappers let callers on
 * different threads read and write them.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSUsers;
import games.my.mrgs.utils.optional.Optional;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The developer payload and the buyer (the MRGS user at buy time) of the last buy of each SKU.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class PayloadStorage {
	private final Map<String, String> payloads = Collections.synchronizedMap(new HashMap<>());
	private final Map<String, String> users = Collections.synchronizedMap(new HashMap<>());

	public PayloadStorage() {
	}

	public void putPayload(String sku, @Nullable String payload) {
		payloads.put(sku, payload);
		// The user is read when the payload is stored, not when the purchase comes back.
		users.put(sku, MRGSUsers.getInstance().getCurrentUserId());
	}

	public Optional<String> getPayload(@Nullable String sku) {
		return Optional.ofNullable(payloads.get(sku));
	}

	public Optional<String> retrieveUserFromPayload(String sku) {
		return Optional.ofNullable(users.get(sku));
	}
}
