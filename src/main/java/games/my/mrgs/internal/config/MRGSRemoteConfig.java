/*
 * Sends one remoteConfig request through the transfer manager and, as its delegate, parses the
 * reply. Each valid config goes to every listener in list order; a bad reply or a failed upload is
 * only logged, so listeners hear nothing then. request may be called again, and every valid reply
 * is handed out.
 */
package games.my.mrgs.internal.config;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.utils.MRGSJson;

import java.util.List;

/**
 * Asks the SDK server for the remote config and hands each one to the listeners.
 */
public final class MRGSRemoteConfig implements MRGSTransferManager.MRGSTransferManagerDelegate {
    public static final String ACTION = "remoteConfig";

    @NonNull
    private final List<OnUpdateConfigListener> listeners;

    public MRGSRemoteConfig(@NonNull List<OnUpdateConfigListener> listeners) {
        // The list is kept as given, not copied, so listeners added to it later still hear later
        // configs.
        this.listeners = listeners;
    }

    public void request() {
        MRGSMap request = new MRGSMap("GET", new MRGSMap("action", ACTION));
        // SEND_NOW asks the transfer manager to send at once rather than leave the request in the
        // buffer.
        request.put("SENDING_PARAMS", new MRGSMap("SEND_NOW", true));
        MRGSTransferManager.addToSendingBuffer(request);
    }

    @Override
    public void uploadFinished(String response, MRGSMap request) {
        MRGSMap reply = MRGSJson.mapWithString(response);
        // Three cases are rejected alike: an unparsable body, a reply carrying errorText, and a
        // config that is missing or not a map. For example {"config":"x"} is logged and dropped.
        if (reply == null || reply.get("errorText") != null || !(reply.get("config") instanceof MRGSMap)) {
            MRGSLog.error("MRGSRemoteConfig: no config in " + response);
            return;
        }
        MRGSConfig config = new MRGSConfig((MRGSMap) reply.get("config"));
        // Listeners run one after another on the thread that delivered the reply, and all share
        // the same MRGSConfig object.
        for (OnUpdateConfigListener listener : listeners) {
            listener.onConfigUpdated(config);
        }
    }

    @Override
    public void uploadFailed(MRGSMap data, String error, MRGSMap request) {
        MRGSLog.error("MRGSRemoteConfig: request failed, " + error);
    }

    public interface OnUpdateConfigListener {
        void onConfigUpdated(@NonNull MRGSConfig config);
    }
}
