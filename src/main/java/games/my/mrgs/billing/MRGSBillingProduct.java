/*
 * A read-only view of one store product. All getters are marked non-null, so implementations
 * return some string even where the store gives no value, and each price appears both as display
 * text and as micros.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;

/**
 * A store product as the game sees it.
 */
public interface MRGSBillingProduct {

	@NonNull String getSku();

	@NonNull String getPrice();

	@NonNull String getPriceMicros();

	@NonNull String getCurrency();

	@NonNull String getOriginalPrice();

	@NonNull String getOriginalPriceMicros();

	@NonNull String getIntroductoryPrice();

	@NonNull String getIntroductoryPriceMicros();

	@NonNull String getIntroductoryPriceCycles();

	@NonNull String getIntroductoryPeriod();

	@NonNull String getTitle();

	@NonNull String getDescription();

	@NonNull String getType();
}
