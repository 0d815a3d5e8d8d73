/*
 * Wires billing into the SDK at startup and relays lifecycle and network events to the billing
 * singleton. init registers this module as the transfer delegate for receipt-check requests, then
 * installs a backend into the BillingWrapper, either the MyGames one or one chosen by platform.
 * Server answers and upload failures become requestSuccess or requestFail calls on the wrapper,
 * which passes them on only if the backend listens for validation results.
 */
package games.my.mrgs.billing;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSJson;

import java.util.Map;

import org.json.JSONObject;

final class MRGSBillingModule extends MRGSLifecycleModule implements MRGSTransferManager.MRGSTransferManagerDelegate {

	private static final String TAG = "MRGSBilling";

	@Override public boolean init(@NonNull MRGService service, @NonNull MRGServiceParams serviceParams,
								  @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> params,
								  @NonNull Map<String, JSONObject> jsonParams) {
		MRGSIntegrationCheck.getInstance().bankEnabled();
		((MRGServiceImpl)service).registerTransferManagerDelegate("BankCheckReceipt", this);
		// The cast holds because MRGSBilling.getInstance only creates a BillingWrapper.
		BillingWrapper billingWrapper = (BillingWrapper)MRGSBilling.getInstance();
		// In MyGames-only mode no connection is started here; otherwise the chosen backend is
		// connected right away, and one without BillingStarter ignores that call.
		if (serviceParams.shouldUseMyGamesBillingOnly()) {
			MRGSLog.d(TAG + ": use MyGames billing as main.");
			billingWrapper.setBase(MyGamesBilling.getInstance());
		} else {
			MRGSLog.d(TAG + ": use default billing behaviour.");
			billingWrapper.setBase(createBillingInstance(
					serviceParams, BillingUtils.findSamsungParams(params, jsonParams)
			));
			billingWrapper.startConnection();
		}
		return true;
	}

	@NonNull private MRGSBilling createBillingInstance(
			@NonNull MRGServiceParams serviceParams,
			@Nullable MRGSExternalSDKParams.SamsungBillingParams samsungParams
	) {
		// Any platform not matched below, including a null one, falls back to
		// BillingStub.newInstance().
		final MRGSPlatform platform = serviceParams.getPlatform();
		if (platform == MRGSPlatform.ANDROID) {
			return GoogleBilling.newInstance();
		} else if (platform == MRGSPlatform.AMAZON) {
			return AmazonBilling.newInstance();
		} else if (platform == MRGSPlatform.FACEBOOK_CLOUD) {
			return FacebookCloudBilling.newInstance();
		} else if (platform == MRGSPlatform.HUAWEI) {
			return HuaweiBilling.newInstance();
		} else if (platform == MRGSPlatform.SAMSUNG) {
			// samsungParams is nullable here, and only this backend receives it.
			return SamsungBilling.newInstance(samsungParams);
		}
		return BillingStub.newInstance();
	}

	@Override public String getName() {
		return MRGSModules.BILLING.moduleName;
	}

	@NonNull @Override public String getBuild() {
		return String.valueOf(11359);
	}

	@NonNull @Override public String getVersionString() {
		// Joins version and build with a colon, giving "6.0.0-a:11359".
		return getVersion() + ":" + getBuild();
	}

	@NonNull @Override public String getVersion() {
		return "6.0.0-a";
	}

	@Override public void onStart(@NonNull Activity activity) {
		((BillingWrapper)MRGSBilling.getInstance()).onStart();
	}

	@Override public void onStop(@NonNull Activity activity) {
		((BillingWrapper)MRGSBilling.getInstance()).onStop();
	}

	@Override public void uploadFinished(String result, MRGSMap transferParams) {
		MRGSLog.d("MRGSBillingModule uploadFinished");
		MRGSMap parsed = MRGSJson.mapWithString(result);
		// Answers that are not parseable JSON or lack an action field are ignored.
		if (parsed == null || parsed.valueForKey("action") == null) {
			return;
		}
		boolean isSendingAllowed = true;
		// Requests flagged PAYMENT_STAT_ONLY only report statistics, so their answers are not
		// forwarded to the backend; a missing flag counts as false.
		Object isPaymentStatOnly = transferParams.getFromPath("SENDING_PARAMS", "PAYMENT_STAT_ONLY");
		if (isPaymentStatOnly != null) {
			isSendingAllowed = !((Boolean)isPaymentStatOnly);
		}
		if (!isSendingAllowed) {
			return;
		}
		Object errorText = parsed.valueForKey("errorText");
		Object oEventId = parsed.valueForKey("sq");
		// An errorText in the answer means the server rejected the purchase and maps to
		// ValidationFailed_PurchaseIsInvalid; otherwise the response string is passed on as
		// success. A missing sq becomes an empty event id in both branches.
		if (errorText != null) {
			String combinedErrorText = "[SrvAns]" + errorText.toString();
			String eventId = oEventId != null ? oEventId.toString() : "";
			((BillingWrapper)MRGSBilling.getInstance()).requestFail(MRGSBillingError.ValidationFailed_PurchaseIsInvalid, combinedErrorText, eventId, transferParams);
		} else {
			String response = parsed.valueForKey("response").toString();
			String eventId = oEventId != null ? oEventId.toString() : "";
			((BillingWrapper)MRGSBilling.getInstance()).requestSuccess(response, eventId, transferParams);
		}
	}

	@Override public void uploadFailed(MRGSMap data, String errorString, MRGSMap oParams) {
		MRGSLog.error("MRGSBillingModule uploadFailed error = " + errorString);
		String errorText;
		// Only failures whose data carries params with a GET map are reported to the backend;
		// anything else is logged and dropped.
		if (data == null) return;
		MRGSMap params = (MRGSMap)data.valueForKey("params");
		if (params == null) return;
		MRGSMap get = (MRGSMap)params.valueForKey("GET");
		if (get == null) return;
		String action = (String)get.valueForKey("action");
		MRGSPayLog.log("uploadFailed", action + " - " + errorString);
		// Example: action BankCheckReceipt with error timeout yields "[NetProblem]
		// BankCheckReceipt - timeout"; the event id passed on is null because no server answer
		// exists.
		if (errorString != null) {
			errorText = "[NetProblem] " + action + " - " + errorString;
		} else {
			errorText = "[NetProblem] " + action + " - " + "unknown";
		}
		((BillingWrapper)MRGSBilling.getInstance()).requestFail(MRGSBillingError.ValidationIsPending_ServerUnreachable, errorText, null, oParams);
	}
}
