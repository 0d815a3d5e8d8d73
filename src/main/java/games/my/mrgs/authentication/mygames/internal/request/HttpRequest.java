/*
 * Sends one HTTP request to the MyGames host and hands the parsed JSON reply, or an error, to a
 * callback. The full URL is built on the caller's thread. The connection, upload and read then run
 * in a background task, and the callback runs on that same background thread. A non-null form
 * turns the call into a form-encoded POST, and a non-null token adds a bearer header. Only a 200
 * status with a parsed map counts as success. Other statuses become API errors, a timeout becomes
 * a timeout error, and any other I/O failure becomes a no-connection error.
 */
package games.my.mrgs.authentication.mygames.internal.request;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.internal.MyGamesWrapper;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One call to a path of the MyGames host (MyGamesWrapper.getHost()), off the main thread. The
 * callback gets the JSON reply, or the error: NO_CONNECTION when the host cannot be reached, an
 * API error when it refuses.
 */
public final class HttpRequest {
    /**
     * Applied to both the connect phase and the read phase, so each phase can wait up to 15
     * seconds before a SocketTimeoutException ends it.
     */
    private static final int TIMEOUT_MS = 15000;

    private HttpRequest() {
    }

    /**
     * @param form        the POST body (form-encoded); null sends a GET
     * @param accessToken sent as the bearer token when not null
     */
    public static void send(@NonNull String path, @Nullable String form, @Nullable String accessToken,
                     @NonNull BiConsumer<MRGSMap, MRGSError> callback) {
        // The path is appended as it is, so callers must already have URL-encoded any query values
        // in it, as UserRequest does with "user?app_id=...".
        final String url = ((MyGamesWrapper) MRGSMyGames.getInstance()).getHost() + path;
        MRGSThreadUtil.invokeInBackground(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try {
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    if (accessToken != null) {
                        connection.setRequestProperty("Authorization", "Bearer " + accessToken);
                    }
                    // Any non-null form, even an empty one, makes a POST. The method and doOutput
                    // must be set before getOutputStream opens the body.
                    if (form != null) {
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(form.getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    // For a GET this call is what sends the request. For a POST it sends the body
                    // written above and waits for the status.
                    int code = connection.getResponseCode();
                    // Statuses below 400 are read from the input stream and others from the error
                    // stream. For example, a 401 reply's JSON body is still parsed, so its error
                    // text can reach the caller.
                    MRGSMap reply = MRGSJson.mapWithString(read(code < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream()));
                    if (code != HttpURLConnection.HTTP_OK || reply == null) {
                        // error_description is preferred and error is the fallback. If the reply
                        // has neither, or did not parse, the message falls back to the status,
                        // such as "HTTP 500".
                        Object error = reply != null ? reply.get("error_description", reply.get("error")) : null;
                        callback.accept(null, AuthErrors.apiError(error != null ? error.toString() : "HTTP " + code));
                    } else {
                        callback.accept(reply, null);
                    }
                } finally {
                    // Runs on success and when an IOException leaves the block, so the connection
                    // is released before the catch clauses report.
                    connection.disconnect();
                }
            } catch (SocketTimeoutException e) {
                callback.accept(null, AuthErrors.timeoutError());
            } catch (IOException e) {
                callback.accept(null, AuthErrors.noInternetConnection());
            }
        });
    }

    @Nullable
    private static String read(@Nullable InputStream stream) throws IOException {
        if (stream == null) {
            return null;
        }
        // Try-with-resources closes the stream even when a read fails partway.
        try (InputStream in = stream) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read(byte[]) with an 8192-byte buffer blocks until at least one byte arrives or
            // returns -1 at the end, so the loop ends only at end of stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        }
    }
}
