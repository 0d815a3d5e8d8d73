/*
 * Carries a browser dialog's answer back to its caller through a ResultReceiver that travels in
 * the launching Intent's extras. openDialog packs the URL and the receiver. onCreate then either
 * builds a WebView for the share flow or opens the Custom Tab once. onNewIntent turns the redirect
 * URI into a Bundle, and onResume notices a tab closed without one. sendResult drops the receiver
 * after the first send, so each dialog gets at most one answer.
 */
package games.my.mrgs.authentication.facebook.internal.mobile.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.CustomTab;
import games.my.mrgs.authentication.internal.Utility;
import games.my.mrgs.authentication.internal.WebViewInterface;

/**
 * Hosts Facebook's web dialogs. For DIALOG_TYPE "SHARE" it shows ShareController's page in a
 * WebView and is its WebViewInterface. Otherwise it opens the dialog's URL in a Custom Tab and is
 * the target of the dialog's redirect fb{appId}://authorize (see the manifest): the redirect's
 * parameters go to the ResultReceiver as RESULT_OK, and a tab closed without a redirect sends
 * RESULT_CANCELED.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class CustomTabMainActivity extends Activity implements WebViewInterface {
    private static final String URL_KEY = "URL";
    private static final String RESULT_RECEIVER_KEY = "RESULT_RECEIVER_KEY";

    /**
     * Null when the activity started without a receiver, and set back to null after the first
     * result so later lifecycle events send nothing.
     */
    @Nullable
    private ResultReceiver resultReceiver;
    @Nullable
    private ShareController shareController;
    /**
     * False until the first onResume of the Custom Tab flow. A later onResume that finds it true
     * means the user came back without a redirect.
     */
    private boolean tabOpened;

    @NonNull
    public static Intent newIntent(@NonNull Context context, @NonNull Bundle extras) {
        return new Intent(context, CustomTabMainActivity.class).putExtras(extras);
    }

    /**
     * Opens a dialog in a Custom Tab; the receiver gets the parameters of its redirect.
     */
    static void openDialog(@NonNull Activity activity, @NonNull String url, @NonNull ResultReceiver receiver) {
        Bundle extras = new Bundle();
        extras.putString(URL_KEY, url);
        extras.putParcelable(RESULT_RECEIVER_KEY, receiver);
        activity.startActivity(newIntent(activity, extras));
    }

    /**
     * The error a redirect without a result carries: a cancel unless the dialog gave a message.
     */
    @NonNull
    static MRGSError errorOf(@NonNull Bundle redirect) {
        // error_message wins over error_description. For example, a bundle with only
        // error_description "x" and error_reason "user_denied" still counts as a cancel, and an
        // error_code of "4201" does too.
        String message = redirect.getString("error_message", redirect.getString("error_description"));
        boolean canceled = message == null || "user_denied".equals(redirect.getString("error_reason"))
                || "4201".equals(redirect.getString("error_code"));
        return canceled ? AuthErrors.canceled() : AuthErrors.apiError(message);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // Both the case of null extras and the case of a missing receiver key end in finish below.
        resultReceiver = extras != null ? extras.getParcelable(RESULT_RECEIVER_KEY) : null;
        if (resultReceiver == null) {
            // A redirect with no dialog waiting for it.
            finish();
        } else if ("SHARE".equals(extras.getString("DIALOG_TYPE"))) {
            // The share flow never reads URL_KEY. ShareController takes its own keys from the same
            // extras, and the WebViewClient hands every navigation to it.
            shareController = new ShareController(this, extras);
            WebView webView = new WebView(this);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return shareController.shouldOverrideUrlLoading(url);
                }
            });
            setContentView(webView);
            webView.loadUrl(shareController.getUrl());
        } else if (savedInstanceState == null) {
            // The tab is opened only on a first creation. After a recreation with saved state the
            // tab is already showing, and opening it again would start a second one.
            new CustomTab(extras.getString(URL_KEY)).openCustomTab(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Share navigations go through the WebViewClient, so only the Custom Tab flow treats a
        // data URI as its redirect. Its parsed query parameters become the Bundle the receiver
        // gets.
        if (intent.getData() != null && shareController == null) {
            sendResult(RESULT_OK, Utility.parseResponseUri(intent.getDataString()));
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back here a second time with no redirect: the tab was closed.
        if (tabOpened) {
            // When a redirect came first, onNewIntent has already sent RESULT_OK and cleared the
            // receiver, so sendResult drops this cancel.
            sendResult(RESULT_CANCELED, new Bundle());
            finish();
        }
        // Stays false for the share flow, so the closed-tab check never fires while the WebView is
        // shown in this activity.
        tabOpened = shareController == null;
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (shareController != null) {
            // Only the share flow has state to save. The Custom Tab flow relies on
            // savedInstanceState being non-null to avoid reopening the tab.
            shareController.saveStateToBundle(outState);
        }
    }

    @Override
    public void onBackPressed() {
        if (shareController != null) {
            // The controller is dismissed before the default back handling finishes the activity.
            shareController.dismiss();
        }
        super.onBackPressed();
    }

    @Override
    public void dismiss() {
        // ShareController calls this through WebViewInterface. It only finishes the activity and
        // sends nothing to the receiver.
        finish();
    }

    private void sendResult(int resultCode, @NonNull Bundle data) {
        // The null check plus the clear make sendResult act once: only the first call for a dialog
        // reaches the receiver.
        if (resultReceiver != null) {
            resultReceiver.send(resultCode, data);
            resultReceiver = null;
        }
    }
}
