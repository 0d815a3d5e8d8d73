/*
 * Shared HTTP layer for the request classes in this package. A caller builds the address with url,
 * passes it to send together with a Reply, then parses the bytes given to Reply.onSuccess with
 * json. send does the blocking work inside MRGSThreadUtil.invokeInBackground and calls the Reply
 * from that worker, so every request class answers off the caller's thread unless it posts
 * elsewhere.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.facebook.internal.FacebookUtils;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.Utility;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP to the Graph base address, on a worker thread. A reply with an HTTP error is an API
 * error carrying Graph's message; a transport failure carries NO_CONNECTION.
 */
final class Graph {
    /**
     * Both the single-user and the friends calls ask for this list, so users from either path
     * carry the same fields.
     */
    static final String USER_FIELDS = "id,first_name,middle_name,last_name,name,birthday,gender";
    /**
     * Applied separately to connecting and to reading, in milliseconds.
     */
    private static final int TIMEOUT_MS = 30_000;

    interface Reply {
        void onSuccess(@NonNull byte[] body);

        void onError(@NonNull MRGSError error);
    }

    private Graph() {
    }

    /**
     * {base}/v11.0/{path} with the access token and the given key/value pairs in the query.
     */
    @NonNull
    static String url(@NonNull Token token, @NonNull String path, @NonNull String... query) {
        StringBuilder url = new StringBuilder(FacebookUtils.getGraphBase(token.isGameLogin()))
                .append("/v11.0/").append(path)
                .append("?access_token=").append(Utility.encodeUrl(token.getAccessToken()));
        // Entries are key, value pairs, and only the values are encoded. A trailing key without a
        // value is dropped: with three entries the loop runs for i = 0 and stops at i = 2, since 3
        // < 3 fails.
        for (int i = 0; i + 1 < query.length; i += 2) {
            url.append('&').append(query[i]).append('=').append(Utility.encodeUrl(query[i + 1]));
        }
        return url.toString();
    }

    static void send(@NonNull String method, @NonNull String url, @NonNull Reply reply) {
        MRGSThreadUtil.invokeInBackground(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod(method);
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                int code = connection.getResponseCode();
                // Codes of 400 and above are read from the error stream, because getInputStream
                // throws for those codes.
                if (code < HttpURLConnection.HTTP_BAD_REQUEST) {
                    reply.onSuccess(read(connection.getInputStream()));
                } else {
                    Object message = json(read(connection.getErrorStream())).getFromPath("error", "message");
                    // When the error body is empty or has no error.message, the status is used as
                    // the text instead, for example HTTP 500.
                    reply.onError(AuthErrors.apiError(message != null ? message.toString() : "HTTP " + code));
                }
            } catch (SocketTimeoutException e) {
                // This clause must come before the IOException one. SocketTimeoutException is a
                // subclass of IOException and would otherwise be reported as no connection.
                reply.onError(AuthErrors.timeoutError());
            } catch (IOException e) {
                reply.onError(AuthErrors.noInternetConnection());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    /**
     * The body as a JSON object; empty when it is none.
     */
    @NonNull
    static MRGSMap json(@NonNull byte[] body) {
        MRGSMap map = MRGSJson.mapWithString(new String(body, StandardCharsets.UTF_8));
        return map != null ? map : new MRGSMap();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // getErrorStream can return null. That case gives zero bytes, which json then turns into
        // an empty map.
        if (in != null) {
            try (InputStream stream = in) {
                byte[] buffer = new byte[8192];
                for (int n; (n = stream.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
        }
        return bytes.toByteArray();
    }
}
