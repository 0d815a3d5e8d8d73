/*
 * Adapts a Google Play billing SkuDetails object to the SDK's product type by copying its fields
 * into the inherited BillingProduct fields at construction. Micro amounts and intro cycles are
 * stored as strings. Instances come only from the two static factories, one wrapping live details
 * and one rebuilding them from stored JSON.
 */
package games.my.mrgs.billing;

import android.annotation.SuppressLint;

import androidx.annotation.RestrictTo;

import com.android.billingclient.api.SkuDetails;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import org.json.JSONException;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class MRGSGoogleBillingProduct extends BillingProduct {

	private final SkuDetails skuDetails;

	@SuppressLint("WrongConstant")
	private MRGSGoogleBillingProduct(SkuDetails skuDetails) {
		super();
		this.skuDetails = skuDetails;
		rawPurchaseInfo = skuDetails.getOriginalJson();
		dictionary = MRGSJson.mapWithString(rawPurchaseInfo);
		sku = skuDetails.getSku();
		originalPrice = skuDetails.getOriginalPrice();
		// Micros are millionths of the currency unit, so a price of 1.99 becomes "1990000".
		originalPriceMicros = Long.toString(skuDetails.getOriginalPriceAmountMicros());
		introductoryPrice = skuDetails.getIntroductoryPrice();
		introductoryPeriod = skuDetails.getIntroductoryPricePeriod();
		introductoryPriceCycles = String.valueOf(skuDetails.getIntroductoryPriceCycles());
		introductoryPriceMicros = Long.toString(skuDetails.getIntroductoryPriceAmountMicros());
		price = skuDetails.getPrice();
		type = skuDetails.getType();
		title = skuDetails.getTitle();
		description = skuDetails.getDescription();
		// Purchase token and developer payload are read only when the raw JSON has them; the
		// payload is itself JSON, and its inner developerPayload entry is taken.
		if (dictionary != null && dictionary.containsKey("purchaseToken")) {
			purchaseToken = (String)dictionary.valueForKey("purchaseToken");
		}
		if (dictionary != null && dictionary.containsKey("developerPayload")) {
			MRGSMap payloadDict = MRGSJson.mapWithString((String)dictionary.valueForKey("developerPayload"));
			if (payloadDict != null) {
				developerPayload = (String)payloadDict.objectForKey("developerPayload");
			}
		}
	}

	SkuDetails getSkuDetails() {
		return skuDetails;
	}

	String getSkuDetailsOriginalJson() {
		return skuDetails.getOriginalJson();
	}

	public boolean hasIntroductoryPrice() {
		return !MRGSStringUtils.isEmpty(introductoryPrice) &&
				!MRGSStringUtils.isEmpty(introductoryPeriod) &&
				!MRGSStringUtils.isEmpty(introductoryPriceMicros);
	}

	static MRGSGoogleBillingProduct fromGoogleDetails(SkuDetails skuDetails) {
		return new MRGSGoogleBillingProduct(skuDetails);
	}

	/**
	 * Returns null instead of throwing when the JSON cannot be parsed into SkuDetails, so callers
	 * must handle null.
	 */
	static MRGSGoogleBillingProduct fromJson(String productJson) {
		try {
			SkuDetails details = new SkuDetails(productJson);
			return new MRGSGoogleBillingProduct(details);
		} catch (JSONException e) {
			MRGSLog.error("Can not create MRGSGooglePurchaseItem from json", e);
		}
		return null;
	}
}
