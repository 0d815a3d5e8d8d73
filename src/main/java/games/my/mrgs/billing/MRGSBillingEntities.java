/*
 * Groups the value types passed between game code and billing backends: a purchase request, a
 * product-list request, and read-only views of transactions, purchase results and product
 * responses. The outer class cannot be instantiated and only serves as a namespace for these
 * nested types. Requests are mutable objects the caller fills in before handing them to a backend;
 * the result interfaces are implemented elsewhere.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.optional.Optional;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unused")
public final class MRGSBillingEntities {

	private MRGSBillingEntities() {
		super();
	}

	/**
	 * Product id and developer payload are fixed at construction; the old subscription id and the
	 * two account fields can be set later.
	 */
	public static class MRGSBankPurchaseRequest {

		@Deprecated public String getProductIdentifier() {
			return productId;
		}

		public String getProductId() {
			return productId;
		}

		private String obfuscatedAccountId;
		private String obfuscatedProfileId;

		private final String productId;
		/**
		 * Empty until a setter runs, so getOldSubscriptionId returns null for a fresh request.
		 */
		private Optional<String> oldSubscriptionId = Optional.empty();
		/**
		 * The single-argument constructor leaves this empty, so hasDeveloperPayload is false for
		 * requests built that way.
		 */
		private final Optional<String> developerPayload;

		public MRGSBankPurchaseRequest(String productIdentifier) {
			super();
			this.productId = productIdentifier;
			this.developerPayload = Optional.empty();
		}

		public MRGSBankPurchaseRequest(String productIdentifier, String developerPayload) {
			super();
			this.productId = productIdentifier;
			this.developerPayload = Optional.of(developerPayload);
		}

		/**
		 * Same effect as setOldSubscriptionId; both replace any earlier value.
		 */
		@Deprecated public void setOldSubscriptionIdentifier(String oldSubscriptionIdentifier) {
			this.oldSubscriptionId = Optional.of(oldSubscriptionIdentifier);
		}

		@Nullable public String getOldSubscriptionId() {
			return oldSubscriptionId.orElse(null);
		}

		public void setOldSubscriptionId(String oldSubscriptionId) {
			this.oldSubscriptionId = Optional.of(oldSubscriptionId);
		}

		public Optional<String> getDeveloperPayload() {
			return developerPayload;
		}

		public boolean hasDeveloperPayload() {
			return developerPayload.isPresent();
		}

		@Nullable public String getObfuscatedAccountId() {
			return obfuscatedAccountId;
		}

		public void setObfuscatedAccountId(@Nullable String obfuscatedAccountId) {
			this.obfuscatedAccountId = obfuscatedAccountId;
		}

		@Nullable public String getObfuscatedProfileId() {
			return obfuscatedProfileId;
		}

		public void setObfuscatedProfileId(@Nullable String obfuscatedProfileId) {
			this.obfuscatedProfileId = obfuscatedProfileId;
		}
	}

	public interface MRGSBankTransaction {
		String getTransactionIdentifier();
		String getSignature();
		String getRawPurchaseResult();
		int getQuantity();
		boolean isFirstForApplication();
		boolean isFirstForUser();
		boolean isFirstForDevice();
	}

	public interface MRGSBankPurchaseResult {
		boolean isError();
		@Nullable MRGSError getError();
		@NonNull String getDeveloperPayload();

		@Nullable MRGSBillingProduct getPurchaseItem();

		@NonNull String getProductIdentifier();
		@Nullable MRGSBankTransaction getTransaction();
	}

	public interface MRGSBankProductsResponse {
		boolean isError();
		@Nullable MRGSError getError();
		@Nullable List<String> getInvalidItems();
		@Nullable List<MRGSBillingProduct> getValidItems();
	}

	public static class MRGSBankProductsRequest {

		/**
		 * Each entry pairs an item id with its group name; add calls only grow the set and nothing
		 * here removes entries.
		 */
		private final Set<MRGSPair<String, String>> items = new HashSet<>();

		public MRGSBankProductsRequest() {
			super();
		}

		public MRGSBankProductsRequest(String itemId, String group) {
			super();
			add(itemId, group);
		}

		public void add(String itemId, String group) {
			add(Collections.singletonList(itemId), group);
		}

		/**
		 * Every id in the collection is paired with the same group; an empty collection adds
		 * nothing.
		 */
		public void add(Collection<String> itemIds, String group) {
			for (String itemId : itemIds) {
				items.add(new MRGSPair<>(itemId, group));
			}
		}

		@RestrictTo(RestrictTo.Scope.LIBRARY)
		public Set<MRGSPair<String, String>> getItems() {
			// Returns the live set, so changes made by the caller alter this request.
			return items;
		}

		public boolean isEmpty() {
			return items.isEmpty();
		}
	}
}
