/*
 * Holds one lazily created MyGamesBilling behind double-checked locking and adds useAsMainBilling
 * to the base billing API.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;

public abstract class MRGSMyGamesBilling extends MRGSBilling {

	static final String TAG = "MRGSMyGamesBilling";

	/**
	 * Volatile so other threads see the fully built instance.
	 */
	private static volatile MRGSMyGamesBilling instance;

	@NonNull public static MRGSMyGamesBilling getInstance() {
		MRGSMyGamesBilling local = instance;
		if (local == null) {
			synchronized (MRGSMyGamesBilling.class) {
				local = instance;
				if (local == null) {
					instance = local = new MyGamesBilling();
				}
			}
		}
		return local;
	}

	protected MRGSMyGamesBilling() {
		super();
	}

	public abstract void useAsMainBilling();
}
