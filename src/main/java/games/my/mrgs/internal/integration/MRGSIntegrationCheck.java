/*
 * Gathers facts for a one-time integration check. Modules call the marker methods as they start,
 * which adds names to a concurrent set. They call addProblems to file their own findings under a
 * tag. check registers this object as the delegate for the integration action and then queues the
 * request. The reply handler logs the server's findings first and then every problem filed so far,
 * grouped by tag. All state lives in the single shared instance and is never cleared, so a second
 * check logs the filed problems again.
 */
package games.my.mrgs.internal.integration;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSJson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Records what the modules report at start, asks the SDK server whether the app is set up for
 * them, and logs every problem found.
 */
public final class MRGSIntegrationCheck implements MRGSTransferManager.MRGSTransferManagerDelegate {
    private static final String TAG = "[INTEGRATION] ";
    private static final MRGSIntegrationCheck INSTANCE = new MRGSIntegrationCheck();

    /**
     * A concurrent set, so markers can come from any thread without locking. A marker reported
     * twice is stored once.
     */
    private final Set<String> reported = ConcurrentHashMap.newKeySet();
    /**
     * Guarded by its own monitor in addProblems and uploadFinished. LinkedHashMap keeps the tags
     * in the order they were first filed, which is the order they are logged.
     */
    private final Map<String, List<String>> problems = new LinkedHashMap<>();

    private MRGSIntegrationCheck() {
    }

    @NonNull
    public static MRGSIntegrationCheck getInstance() {
        return INSTANCE;
    }

    /**
     * Sends the check for the started modules; the reply is logged by {@link #uploadFinished}.
     */
    public void check(@NonNull MRGServiceImpl service, @NonNull String platform) {
        // The delegate is registered before the request is queued, so the reply finds this object.
        service.registerTransferManagerDelegate(CheckIntegrationRequest.ACTION_INTEGRATION, this);
        MRGSLog.d(TAG + "reported: " + reported);
        // Of all the markers, only bankEnabled goes into the request. The rest appear only in the
        // debug line above.
        MRGSTransferManager.addToSendingBuffer(
                CheckIntegrationRequest.createRequest(platform, reported.contains("bankEnabled"), false));
    }

    @Override
    public void uploadFinished(String response, MRGSMap request) {
        MRGSMap reply = MRGSJson.mapWithString(response);
        if (reply == null || reply.get("errorText") != null) {
            MRGSLog.error(TAG + "check failed: " + response);
            return;
        }
        CheckIntegrationResult result = CheckIntegrationResult.fromMap(reply);
        List<String> found = new ArrayList<>();
        if (result.isInvalidPlatform()) {
            // The platform is read back from the request's POST body, so the message names the
            // platform that was actually sent.
            found.add("the app is not set up for platform " + request.getFromPath("POST", CheckIntegrationRequest.PLATFORM_KEY));
        }
        if (result.isEmptyPaymentsSecret()) {
            found.add("payments are used but the app has no payments secret");
        }
        if (result.isEmptyNotificationsCertificate()) {
            found.add("notifications are used but the app has no notifications certificate");
        }
        if (!result.getInvalidPaymentsSettings().isEmpty()) {
            found.add("invalid payments settings: " + result.getInvalidPaymentsSettings());
        }
        if (result.isInvalidMyGamesClientId()) {
            found.add("invalid MyGames client id");
        }
        // Module problems are copied out under the lock and logged after it is released. For
        // example, addProblems("bank","x") then addProblems("bank","y") adds "bank: x" and "bank:
        // y" after the server's findings.
        synchronized (problems) {
            for (Map.Entry<String, List<String>> entry : problems.entrySet()) {
                for (String problem : entry.getValue()) {
                    found.add(entry.getKey() + ": " + problem);
                }
            }
        }
        for (String problem : found) {
            MRGSLog.error(TAG + problem);
        }
        // The all-clear line appears only when neither the server nor any module found anything.
        if (found.isEmpty()) {
            MRGSLog.d(TAG + "no problems found");
        }
    }

    @Override
    public void uploadFailed(MRGSMap data, String error, MRGSMap request) {
        MRGSLog.error(TAG + "check failed: " + error);
    }

    /**
     * Creates the tag's list on first use. Problems keep their arrival order, and repeats are
     * kept, not merged.
     */
    public void addProblems(@NonNull String tag, @NonNull String problem) {
        synchronized (problems) {
            List<String> list = problems.get(tag);
            if (list == null) {
                list = new ArrayList<>();
                problems.put(tag, list);
            }
            list.add(problem);
        }
    }

    public void bankEnabled() {
        reported.add("bankEnabled");
    }

    public void loadBankProductsCalled() {
        reported.add("loadBankProductsCalled");
    }

    public void bankRestoreProductsCalled() {
        reported.add("bankRestoreProductsCalled");
    }

    public void bankBuyProductCalled() {
        reported.add("bankBuyProductCalled");
    }

    public void setBankSendPaymentInfoCalled() {
        reported.add("setBankSendPaymentInfoCalled");
    }

    public void supportEnabled() {
        reported.add("supportEnabled");
    }

    public void authEnabled() {
        reported.add("authEnabled");
    }

    public void authAmazonInitialized() {
        reported.add("authAmazonInitialized");
    }

    public void authFacebookInitialized() {
        reported.add("authFacebookInitialized");
    }

    public void authGoogleGamesInitialized() {
        reported.add("authGoogleGamesInitialized");
    }

    public void authMyGamesInitialized() {
        reported.add("authMyGamesInitialized");
    }

    public void analyticsEnabled() {
        reported.add("analyticsEnabled");
    }

    public void analyticsForwardPaymentsEnabled() {
        reported.add("analyticsForwardPaymentsEnabled");
    }

    public void analyticsForwardMetricsEnabled() {
        reported.add("analyticsForwardMetricsEnabled");
    }

    public void analyticsInitialized() {
        reported.add("analyticsInitialized");
    }

    public void analyticsStartWasCalled() {
        reported.add("analyticsStartWasCalled");
    }
}
