/*
 * Starts MyGamesActivity with extras that hold the page URL, the display mode and a ResultReceiver
 * that wraps the opener's callback. Inside the activity, the controller watches URLs for the
 * REDIRECT_URI prefix. The first redirect or close sends one result through the receiver, which
 * calls the callback on the main thread with the parsed redirect parameters or a cancel error. For
 * login, that callback is exchangeCode. It turns an error parameter into a cancel or API error,
 * and otherwise trades the code for a token with RefreshTokenRequest.forCode.
 */
package games.my.mrgs.authentication.mygames.internal.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.Utility;
import games.my.mrgs.authentication.internal.WebViewController;
import games.my.mrgs.authentication.internal.WebViewInterface;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.internal.MyGamesWrapper;
import games.my.mrgs.authentication.mygames.internal.request.RefreshTokenRequest;
import games.my.mrgs.utils.optional.BiConsumer;

import java.lang.ref.WeakReference;

/**
 * Opens a MyGames page in MyGamesActivity (in a Custom Tab, or in its WebView) and catches the
 * page's redirect to REDIRECT_URI. The login opens the authorize page of the MyGames host and
 * exchanges the redirect's code for the token at the host.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class MyGamesLoginController implements WebViewController {

    /**
     * Where a page opened here redirects when done; MyGamesActivity declares its scheme in the
     * manifest, so a browser's redirect comes back to it.
     */
    public static final String REDIRECT_URI = "mrgsmygames://oauth";

    private static final String URL_KEY = "URL";
    private static final String WEB_VIEW_KEY = "WEB_VIEW";
    /**
     * Keys of the shared state bundle: they are used both in open's extras and when the controller
     * reads them back in the activity.
     */
    private static final String RESULT_RECEIVER_KEY = "RESULT_RECEIVER_KEY";
    private static final int PAGE_REDIRECTED = 1;
    private static final int PAGE_CLOSED = 0;

    @NonNull
    private final WeakReference<WebViewInterface> host;
    @NonNull
    private final Bundle state;
    /**
     * Set by the first send, so only one of redirect or close ever reaches the opener.
     */
    private boolean finished;

    public static void loginInWebView(@NonNull Activity activity, @NonNull String mrgsAppId, @NonNull String clientId,
                                      @Nullable String locale, boolean hideBrand, boolean isDev,
                                      @NonNull MRGSLoginCallback callback) {
        // The authorize URL already has a query, so the flag is appended with '&'.
        String url = authorizeUrl(clientId, locale) + (hideBrand ? "&hide_brand=1" : "");
        open(activity, url, true, exchangeCode(mrgsAppId, clientId, callback));
    }

    public static void loginInChromeTabs(@NonNull Activity activity, @NonNull String mrgsAppId, @NonNull String clientId,
                                         @Nullable String locale, boolean isDev, @NonNull MRGSLoginCallback callback) {
        open(activity, authorizeUrl(clientId, locale), false, exchangeCode(mrgsAppId, clientId, callback));
    }

    /**
     * Opens the page. The callback runs on the main thread with the query and fragment values of
     * the redirect, or with USER_CANCELED when the page is closed before it redirects.
     */
    public static void open(@NonNull Activity activity, @NonNull String url, boolean inWebView,
                            @NonNull BiConsumer<Bundle, MRGSError> callback) {
        Bundle extras = new Bundle();
        extras.putString(URL_KEY, url);
        extras.putBoolean(WEB_VIEW_KEY, inWebView);
        // The ResultReceiver is parcelled into the extras, and its send calls reach the callback
        // through the main-looper Handler given in its constructor.
        extras.putParcelable(RESULT_RECEIVER_KEY, new PageResultReceiver(callback));
        activity.startActivity(new Intent(activity, MyGamesActivity.class).putExtras(extras));
    }

    @NonNull
    private static String authorizeUrl(@NonNull String clientId, @Nullable String locale) {
        // Uses the same host as the token and user requests. The locale is appended without
        // encoding.
        return ((MyGamesWrapper) MRGSMyGames.getInstance()).getHost() + "authorize?response_type=code"
                + "&client_id=" + Utility.encodeUrl(clientId)
                + "&redirect_uri=" + Utility.encodeUrl(REDIRECT_URI)
                + (locale != null ? "&lang=" + locale : "");
    }

    /**
     * A redirect with error "access_denied" is the user's refusal.
     */
    @NonNull
    private static BiConsumer<Bundle, MRGSError> exchangeCode(@NonNull String mrgsAppId, @NonNull String clientId,
                                                              @NonNull MRGSLoginCallback callback) {
        return (response, error) -> {
            if (error != null) {
                callback.onError(error);
            } else if (response.containsKey("error")) {
                // The error and code keys come from the redirect's query and fragment, as parsed
                // by Utility.parseResponseUri in PageResultReceiver.
                String reason = response.getString("error");
                callback.onError("access_denied".equals(reason) ? AuthErrors.canceled() : AuthErrors.apiError(reason));
            } else {
                // A redirect that has no code sends an empty code to the token endpoint instead of
                // stopping here. The same REDIRECT_URI must be sent again for the exchange.
                RefreshTokenRequest.forCode(mrgsAppId, clientId, response.getString("code", ""), REDIRECT_URI)
                        .getToken(callback);
            }
        };
    }

    /**
     * @param state the extras that open() gave the activity
     */
    MyGamesLoginController(@NonNull WebViewInterface host, @NonNull Bundle state) {
        // Held weakly so the controller does not keep a destroyed activity alive.
        this.host = new WeakReference<>(host);
        this.state = state;
    }

    boolean isInWebView() {
        return state.getBoolean(WEB_VIEW_KEY);
    }

    @Override
    public String getUrl() {
        return state.getString(URL_KEY);
    }

    /**
     * Catches the redirect, reports it and closes the page; any other URL loads as usual.
     */
    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        if (!url.startsWith(REDIRECT_URI)) {
            return false;
        }
        // Sends the result before dismissing. The dismiss finishes the activity, whose onDestroy
        // calls dismiss() and send(PAGE_CLOSED), and the finished flag then drops that cancel.
        send(PAGE_REDIRECTED, url);
        WebViewInterface webViewHost = host.get();
        if (webViewHost != null) {
            webViewHost.dismiss();
        }
        return true;
    }

    @Override
    public void saveStateToBundle(Bundle bundle) {
        // Copies the URL, the mode and the receiver, so a recreated activity still answers the
        // same opener.
        bundle.putAll(state);
    }

    /**
     * The page is closed: reports a cancel unless the redirect was already reported.
     */
    @Override
    public void dismiss() {
        send(PAGE_CLOSED, null);
    }

    private void send(int resultCode, @Nullable String url) {
        if (finished) {
            return;
        }
        finished = true;
        Bundle resultData = new Bundle();
        resultData.putString(URL_KEY, url);
        // Only the result code separates a redirect from a close; for a close, the URL is null.
        ResultReceiver receiver = state.getParcelable(RESULT_RECEIVER_KEY);
        receiver.send(resultCode, resultData);
    }

    /**
     * Travels in the activity's extras and answers the opener on the main thread.
     */
    private static final class PageResultReceiver extends ResultReceiver {
        private final BiConsumer<Bundle, MRGSError> callback;

        PageResultReceiver(BiConsumer<Bundle, MRGSError> callback) {
            super(new Handler(Looper.getMainLooper()));
            this.callback = callback;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == PAGE_REDIRECTED) {
                callback.accept(Utility.parseResponseUri(resultData.getString(URL_KEY)), null);
            } else {
                callback.accept(null, AuthErrors.canceled());
            }
        }
    }
}
