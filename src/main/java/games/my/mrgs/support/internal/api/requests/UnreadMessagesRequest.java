package games.my.mrgs.support.internal.api.requests;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.support.internal.api.Callback;
import games.my.mrgs.support.internal.api.Response;
import games.my.mrgs.support.internal.api.data.UnreadMessages;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the support server how many support messages a user of a project has not read:
 * GET {support address}api/unread?project=…&user=… answers {"unread": n, "hasUser": bool}.
 */
public final class UnreadMessagesRequest {
    private static final int TIMEOUT_MS = 15000;

    private final String projectId;
    private final String userId;

    private UnreadMessagesRequest(String projectId, String userId) {
        this.projectId = projectId;
        this.userId = userId;
    }

    @NonNull
    public static UnreadMessagesRequest newRequest(@NonNull String projectId, @NonNull String userId) {
        return new UnreadMessagesRequest(projectId, userId);
    }

    /**
     * Sends the request on a worker thread; the callback hears exactly once.
     */
    public void enqueue(@NonNull final Callback<UnreadMessages> callback) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                Response<UnreadMessages> response;
                try {
                    response = execute();
                } catch (IOException e) {
                    callback.onFailure(e);
                    return;
                }
                callback.onResponse(response);
            }
        });
    }

    private Response<UnreadMessages> execute() throws IOException {
        String supportUrl = ((MRGServiceImpl) MRGService.getInstance()).getHost().getSupportUrl();
        URL url = new URL(supportUrl + "api/unread?project=" + URLEncoder.encode(projectId, "UTF-8")
                + "&user=" + URLEncoder.encode(userId, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return new Response<>(code, null);
            }
            MRGSMap body;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                body = MRGSJson.mapWithString(bytes.toString("UTF-8"));
            }
            if (body == null || !(body.get("unread") instanceof Number)) {
                return new Response<>(code, null);
            }
            return new Response<>(code, new UnreadMessages(((Number) body.get("unread")).intValue(),
                    Boolean.TRUE.equals(body.get("hasUser"))));
        } finally {
            connection.disconnect();
        }
    }
}
