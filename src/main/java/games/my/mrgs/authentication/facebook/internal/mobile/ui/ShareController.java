/*
 * Runs a Facebook share dialog in a web view and reports how it ended to a share callback.
 * shareWithChromeTabs packs the app id, a ShareResultReceiver wrapping the callback and the dialog
 * type into a Bundle, then starts CustomTabMainActivity with it; a ShareController is later built
 * from that Bundle for a web-view host. The controller gives the host the dialog URL and watches
 * each loaded URL for the redirect address. When it sees that address, it parses the recipient
 * list and sends the outcome through the ResultReceiver, which delivers it to the callback on the
 * main thread.
 */
package games.my.mrgs.authentication.facebook.internal.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.facebook.internal.FacebookUtils;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.Utility;
import games.my.mrgs.authentication.internal.WebViewController;
import games.my.mrgs.authentication.internal.WebViewInterface;
import games.my.mrgs.utils.MRGSPair;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class ShareController implements WebViewController {

    /**
     * Format arguments in order: the app id, the URL-encoded redirect address and the URL-encoded
     * link to share.
     */
    private static final String SHARE_PATH = "send?app_id=%s&redirect_uri=%s&display=popup&link=%s";

    private static final String RESPONSE_KEY = "RESPONSE_KEY";
    private static final String RESPONSE_ERROR = "RESPONSE_ERROR";
    private static final String RESULT_RECEIVER_KEY = "RESULT_RECEIVER_KEY";

    /**
     * Result code both sides use; ShareResultReceiver ignores any other code.
     */
    private static final int WEB_VIEW_RESULT = 1233123;

    /**
     * Held weakly so the controller does not keep the host alive; once the host is collected,
     * close() does nothing.
     */
    @NonNull
    private final WeakReference<WebViewInterface> host;
    private final String callbackUrl;
    private final String requestUrl;
    private final ResultReceiver resultReceiver;

    public static void shareWithChromeTabs(@NonNull final Activity activity,
                                           @NonNull final String appId,
                                           @NonNull final MRGSSocial.ShareCallback shareCallback) {
        final Intent intent = createShareIntent(activity, appId, shareCallback);
        activity.startActivity(intent);
    }


    @NonNull
    private static Intent createShareIntent(@NonNull final Activity activity,
                                            @NonNull final String appId,
                                            @NonNull final MRGSSocial.ShareCallback shareCallback) {
        final Bundle bundle = new Bundle();
        bundle.putString("facebook_app_id", appId);
        // The receiver is Parcelable, so it travels inside the intent's Bundle and still reaches
        // the callback captured here.
        bundle.putParcelable(RESULT_RECEIVER_KEY, new ShareResultReceiver(shareCallback));
        bundle.putString("DIALOG_TYPE", "SHARE");

        return CustomTabMainActivity.newIntent(activity, bundle);
    }


    /**
     * Expects the Bundle built by createShareIntent: "facebook_app_id" feeds both the redirect
     * address and the dialog URL, and RESULT_RECEIVER_KEY supplies the receiver that every outcome
     * is sent to.
     */
    ShareController(@NonNull final WebViewInterface webViewHost,
                    @NonNull final Bundle bundle) {
        this.host = new WeakReference<>(webViewHost);
        final String appId = bundle.getString("facebook_app_id");
        this.callbackUrl = FacebookUtils.getRedirectUrl(appId);
        this.requestUrl = "https://m.facebook.com/dialog/" +
                String.format(Locale.US, SHARE_PATH,
                        appId,
                        Utility.encodeUrl(callbackUrl),
                        Utility.encodeUrl("https://share-link.example")
                );
        resultReceiver = bundle.getParcelable(RESULT_RECEIVER_KEY);
    }


    @Override
    public boolean shouldOverrideUrlLoading(final String url) {
        // Prefix match, so the redirect address followed by any query counts as the dialog's
        // answer; any other URL returns false and loads normally.
        if (url.startsWith(callbackUrl)) {
            final MRGSPair<ArrayList<String>, MRGSError> response = tryParseResponse(url);
            sendResultToReceiver(response.first, response.second);
            // The result is sent before the host is dismissed, so the callback gets the parsed
            // outcome first.
            close();
            return true;
        }
        return false;
    }


    @Override
    public String getUrl() {
        return new StringBuilder(requestUrl).toString();
    }


    private void close() {
        final WebViewInterface webViewHost = host.get();
        if (webViewHost != null) {
            webViewHost.dismiss();
        }
    }


    @Override
    public void dismiss() {
        // Leaving the dialog without reaching the redirect address reports a cancellation error.
        sendResultToReceiver(null, AuthErrors.canceled());
    }


    @Override
    public void saveStateToBundle(final Bundle bundle) {
        // Keeps the receiver in the saved state so a Bundle rebuilt from it still carries the
        // target for the outcome.
        bundle.putParcelable(RESULT_RECEIVER_KEY, resultReceiver);
        bundle.putString("DIALOG_TYPE", "SHARE");
    }


    private MRGSPair<ArrayList<String>, MRGSError> tryParseResponse(String redirectUrl) {
        final Bundle responseBundle = Utility.parseResponseUri(redirectUrl);

        // A "to" list, even an empty one, counts as success; without it the outcome is an API
        // error.
        final ArrayList<String> userIds = responseBundle.getStringArrayList("to");
        if (userIds != null) {
            return new MRGSPair<>(userIds, null);
        } else {
            return new MRGSPair<>(null, AuthErrors.apiError("Can not get users list"));
        }
    }


    private void sendResultToReceiver(final ArrayList<String> userIds, final MRGSError error) {
        final Bundle resultData = new Bundle();
        if (error != null) {
            resultData.putParcelable(RESPONSE_ERROR, error);
        }
        if (userIds != null) {
            resultData.putStringArrayList(RESPONSE_KEY, userIds);
        }
        // Each sender sets at least one key: tryParseResponse gives either ids or an error, and
        // dismiss always gives an error.
        resultReceiver.send(WEB_VIEW_RESULT, resultData);
    }


    private static class ShareResultReceiver extends ResultReceiver {

        private final MRGSSocial.ShareCallback callback;


        ShareResultReceiver(final MRGSSocial.ShareCallback callback) {
            // A main-looper Handler makes onReceiveResult, and so the share callback, run on the
            // main thread whichever thread sends.
            super(new Handler(Looper.getMainLooper()));
            this.callback = callback;
        }


        @Override
        protected void onReceiveResult(final int resultCode, final Bundle resultData) {
            if (resultCode == WEB_VIEW_RESULT) {
                final MRGSError error = resultData.getParcelable(RESPONSE_ERROR);
                // Only the presence of RESPONSE_ERROR decides the branch; recipient ids are not
                // passed to onSuccess.
                if (error != null) {
                    callback.onError(error);
                } else {
                    callback.onSuccess();
                }
            }
        }

    }

}
