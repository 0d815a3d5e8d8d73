/*
 * Product model that can be filled from a store's JSON purchase string; fields default to empty
 * strings and the type defaults to "cons". createWithPurchaseInfoWithType parses the JSON into a
 * map, copies the known keys into fields and keeps the map. getCurrency and getPriceMicros fall
 * back to that map when their own fields are empty. Other getters return fields directly. Equality
 * and hashing use only the class and the SKU, so two products with the same SKU compare equal
 * whatever their prices.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

/**
 * @see MRGSBilling
 * @hide
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class BillingProduct implements MRGSBillingProduct {

    // билинг спецификация
    protected String sku = "";
    protected String type = "cons";
    protected String price = "";
    protected String priceMicros = "";
    protected String originalPrice = "";
    protected String originalPriceMicros = "";
    protected String title = "";
    protected String description = "";
    protected String introductoryPrice = "";
    protected String introductoryPriceMicros = "";
    protected String introductoryPriceCycles = "";
    protected String introductoryPeriod = "";
    protected String currency = "";

    @Deprecated
    protected MRGSMap dictionary = new MRGSMap();

    // мрге спецификация
    @Deprecated
    protected String purchaseToken = "";
    @Deprecated
    protected String transactionId = "";
    @Deprecated
    protected String transactionReceipt = "";
    /**
     * The unparsed JSON string the product was created from; BillingUtils.toTransaction copies it
     * into a transaction's raw result.
     */
    protected String rawPurchaseInfo = "";
    @Deprecated
    protected String developerPayload = "";

    public BillingProduct() {
    }

    public BillingProduct(String sku) {
        this.sku = sku;
    }

    /**
     * Создает продукт с полученной от сервера строки и автоматически определяет его тип
     * @see #createWithPurchaseInfoWithType(String, String)
     */
    public static MRGSBillingProduct createWithPurchaseInfo(String rawPurchaseInfo) {
        // Passing a null type makes the type come from the JSON "type" key.
        return BillingProduct.createWithPurchaseInfoWithType(rawPurchaseInfo, null);
    }

    /**
     * Создает продукт с полученной от сервера строкой и переданным типом билинга
     * Если передать null в type то значение будет выбрано автоматически
     */
    public static MRGSBillingProduct createWithPurchaseInfoWithType(String rawPurchaseInfo, String type) {

        BillingProduct product = new BillingProduct();
        product.rawPurchaseInfo = rawPurchaseInfo;
        product.dictionary = MRGSJson.mapWithString(rawPurchaseInfo);

        // These assignments replace the empty-string defaults with whatever the parsed map holds
        // for each key.
        product.sku = (String) product.dictionary.valueForKey("productId");
        product.price = (String) product.dictionary.valueForKey("price");

        // An explicit type wins; for example, a passed "subs" is kept even if the JSON's type key
        // says otherwise.
        product.type = type == null ? (String) product.dictionary.valueForKey("type") : type;
        product.title = (String) product.dictionary.valueForKey("title");
        product.description = (String) product.dictionary.valueForKey("description");
        product.purchaseToken = (String) product.dictionary.valueForKey("purchaseToken");

        // The developer payload is itself a JSON string nested inside the outer JSON; the value
        // stored is the inner object's developerPayload key.
        if (product.dictionary.containsKey("developerPayload")) {
            final MRGSMap dictionaryPayload = MRGSJson.mapWithString((String) product.dictionary.valueForKey("developerPayload"));
            // When the nested string yields no map, developerPayload keeps its empty-string
            // default.
            if (dictionaryPayload != null) {
                product.developerPayload =
                        (String) dictionaryPayload.objectForKey("developerPayload");
            }
        }

        return product;
    }

    @NonNull
    @Override
    public String getCurrency() {
        // Prefers an explicitly set currency, otherwise reads price_currency_code from the parsed
        // JSON, and returns "" when neither is there; for example, a product built with new
        // BillingProduct("sku") gives "".
        if(!MRGSStringUtils.isEmpty(currency)) {
            return currency;
        }

        if (dictionary != null) {
            final Object object = dictionary.get("price_currency_code");
            if (object != null) {
                return object.toString();
            }
        }

        return "";
    }

    @NonNull
    @Override
    public String getPriceMicros() {
        // Uses the same fallback order as getCurrency, reading price_amount_micros; a numeric map
        // value is turned into its string form by toString.
        if(!MRGSStringUtils.isEmpty(priceMicros)) {
            return priceMicros;
        }

        if (dictionary != null) {
            final Object object = dictionary.get("price_amount_micros");
            if (object != null) {
                return object.toString();
            }
        }

        return "";
    }

    @NonNull
    @Override
    public String getSku() {
        return sku;
    }

    @NonNull
    @Override
    public String getPrice() {
        return price;
    }

    @NonNull
    @Override
    public String getOriginalPrice() {
        return originalPrice;
    }

    @NonNull
    @Override
    public String getIntroductoryPrice() {
        return introductoryPrice;
    }

    @NonNull
    @Override
    public String getIntroductoryPriceCycles() {
        return introductoryPriceCycles;
    }

    @NonNull
    @Override
    public String getIntroductoryPeriod() {
        return introductoryPeriod;
    }

    @NonNull
    @Override
    public String getTitle() {
        return title;
    }

    @NonNull
    @Override
    public String getType() {
        return type;
    }

    @Deprecated
    public void setType(String type) {
        this.type = type;
    }


    @NonNull
    @Override
    public String getDescription() {
        return description;
    }

    @NonNull
    @Deprecated
    public String getDeveloperPayload() {
        return developerPayload;
    }

    @NonNull
    @Override
    public String getOriginalPriceMicros() {
        return originalPriceMicros;
    }

    @NonNull
    @Override
    public String getIntroductoryPriceMicros() {
        return introductoryPriceMicros;
    }

    @NonNull
    @Override
    public String toString() {
        StringBuilder description = new StringBuilder();

        description.append("MRGSBankProduct = {");

        // Null fields are skipped rather than printed.
        if (sku != null) {
            description.append("  sku = ").append(sku).append(";\n");
        }
        if (price != null) {
            description.append("  price = ").append(price).append(";\n");
        }
        if (originalPrice != null) {
            description.append("  originalPrice = ").append(originalPrice).append(";\n");
        }
        if (introductoryPrice != null) {
            description.append("  introductoryPrice = ").append(introductoryPrice).append(";\n");
        }
        if (introductoryPeriod != null) {
            description.append("  introductoryPeriod = ").append(introductoryPeriod).append(";\n");
        }
        if (title != null) {
            description.append("  title = ").append(title).append(";\n");
        }
        if (type != null) {
            description.append("  type = ").append(type).append(";\n");
        }
        // this.description refers to the field, because the local builder is also named
        // description.
        if (this.description != null) {
            description.append("  description = ").append(this.description).append(";\n");
        }

        description.append("}\n");

        return description.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        // Requires the exact same runtime class, so a subclass instance never equals a plain
        // BillingProduct with the same SKU.
        if (o == null || getClass() != o.getClass())
            return false;

        BillingProduct product = (BillingProduct) o;

        // Equality depends only on the SKU, and two null SKUs count as equal.
        if (sku != null) {
            return sku.equals(product.sku);
        } else {
            return product.sku == null;
        }
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only the SKU, using 0 for a null SKU.
        return sku != null ? sku.hashCode() : 0;
    }
}
