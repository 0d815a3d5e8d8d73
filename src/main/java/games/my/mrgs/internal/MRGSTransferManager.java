/*
 * Each queued request is sent on one background thread; requests marked SEND_NOW run in queue
 * order, and the others run after a one-second delay. send posts the request, then routes the
 * reply text to the delegates found under the reply's action or, failing that, the request's
 * action. Network and HTTP failures go instead to uploadFailed of the delegates under the
 * request's action.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.utils.MRGSJson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Sends request maps {GET, POST, SENDING_PARAMS} to the SDK server off the main thread and hands
 * each reply to the delegates registered under its action. SENDING_PARAMS never leaves the device.
 */
public final class MRGSTransferManager {
    /**
     * A request without SEND_NOW waits this long in the buffer.
     */
    static final long BUFFER_DELAY_MS = 1000;
    private static final int TIMEOUT_MS = 15000;

    /**
     * With a single thread only one request is in flight at a time, so a slow reply delays every
     * later send.
     */
    private static final ScheduledExecutorService SENDER = Executors.newSingleThreadScheduledExecutor();

    private MRGSTransferManager() {
    }

    public static void addToSendingBuffer(@NonNull MRGSRequest request) {
        addToSendingBuffer(request.build());
    }

    /**
     * Queues the request for the started SDK; its reply goes to that SDK's delegates.
     */
    public static void addToSendingBuffer(@NonNull MRGSMap request) {
        // The service is read when the request is queued, so the reply goes to the delegates of
        // the SDK started at that moment.
        MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
        if (service == null) {
            MRGSLog.error("MRGSTransferManager: MRGService is not started, " + request.get("GET") + " is dropped");
        } else if (Boolean.TRUE.equals(request.getFromPath("SENDING_PARAMS", "SEND_NOW"))) {
            SENDER.execute(() -> send(service, request));
        } else {
            SENDER.schedule(() -> send(service, request), BUFFER_DELAY_MS, TimeUnit.MILLISECONDS);
        }
    }

    private static void send(@NonNull MRGServiceImpl service, @NonNull MRGSMap request) {
        // String.valueOf turns a missing action into "null", which matches no delegates unless one
        // was registered under that name.
        String action = String.valueOf(request.getFromPath("GET", "action"));
        String response;
        try {
            response = post(service.getHost(), request);
        } catch (IOException e) {
            MRGSLog.error("MRGSTransferManager: " + action + " failed, " + e);
            // The delegate list is a copy, so registrations made while this loop runs do not
            // affect it.
            for (MRGSTransferManagerDelegate delegate : service.getTransferManagerDelegates(action)) {
                delegate.uploadFailed(new MRGSMap("params", request), String.valueOf(e.getMessage()), request);
            }
            return;
        }
        // If parsing yields null or the reply has no action, delegates are picked by the request's
        // action. Either way they receive the raw response text.
        MRGSMap reply = MRGSJson.mapWithString(response);
        Object replyAction = reply == null ? null : reply.get("action");
        for (MRGSTransferManagerDelegate delegate :
                service.getTransferManagerDelegates(replyAction != null ? replyAction.toString() : action)) {
            delegate.uploadFinished(response, request);
        }
    }

    private static String post(MRGSHost host, MRGSMap request) throws IOException {
        // The URL is the server address, then appId, then every GET pair, all URL-encoded; e.g.
        // GET {action: payLog} adds "&action=payLog". SENDING_PARAMS is never read here.
        StringBuilder url = new StringBuilder(host.getServerUrl()).append("?appId=")
                .append(encode(MRGSApplication.getInstance().getAppId()));
        Object get = request.get("GET");
        if (get instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) get).entrySet()) {
                url.append('&').append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
            }
        }
        String body = MRGSJson.stringWithObject(request.get("POST"));
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                // A null POST body is sent as an empty JSON object.
                out.write((body == null ? "{}" : body).getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 is thrown as an IOException, so send reports it
                // through uploadFailed.
                throw new IOException("HTTP " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads until read returns -1 at the end of the stream and decodes only once all
                // bytes are in, so a multi-byte character split across chunks still decodes
                // correctly.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toString("UTF-8");
            }
        } finally {
            // disconnect runs on every path, including thrown errors.
            connection.disconnect();
        }
    }

    /**
     * String.valueOf lets nulls and non-strings be encoded, with a null becoming "null".
     */
    private static String encode(Object value) throws IOException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    /**
     * Hears the replies to one action; called on a worker thread.
     */
    public interface MRGSTransferManagerDelegate {
        /**
         * @param response the reply's JSON text, with "action" and either "errorText" or the action's fields
         * @param request  the request map as it was queued, SENDING_PARAMS included
         */
        void uploadFinished(String response, MRGSMap request);

        /**
         * @param data    {"params": request}
         * @param error   what went wrong
         * @param request the request map as it was queued
         */
        void uploadFailed(MRGSMap data, String error, MRGSMap request);
    }
}
