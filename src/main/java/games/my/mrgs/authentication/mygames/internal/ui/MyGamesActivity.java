/*
 * Hosts the page that MyGamesLoginController.open starts, and rebuilds a controller from the
 * intent extras or, after recreation, from the saved bundle. In WebView mode the WebViewClient
 * passes every navigation to the controller, which catches the redirect. In Custom Tab mode the
 * redirect arrives as a new intent. A second onResume without a redirect means the user came back
 * from the tab, so the activity finishes. Finishing calls controller.dismiss, which reports a
 * cancel only if nothing was reported before.
 */
package games.my.mrgs.authentication.mygames.internal.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.RestrictTo;

import games.my.mrgs.authentication.internal.CustomTab;
import games.my.mrgs.authentication.internal.WebViewInterface;

/**
 * Shows the page of a MyGamesLoginController: in its own WebView, or in a Custom Tab. The
 * manifest declares this activity (single task) with the scheme of REDIRECT_URI, so a browser's
 * redirect comes back through onNewIntent. Coming back from the tab without one cancels.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class MyGamesActivity extends Activity implements WebViewInterface {
    private MyGamesLoginController controller;
    /**
     * Stays false until the first onResume after the tab opens. It is a plain field and is not
     * saved, so it restarts at false when the activity is recreated.
     */
    private boolean tabShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved bundle wins because saveStateToBundle copied the whole controller state into
        // it, including the result receiver.
        Bundle state = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (state == null) {
            // A redirect with no page waiting for it.
            finish();
            return;
        }
        controller = new MyGamesLoginController(this, state);
        if (controller.isInWebView()) {
            WebView webView = new WebView(this);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return controller.shouldOverrideUrlLoading(url);
                }
            });
            setContentView(webView);
            webView.loadUrl(controller.getUrl());
        } else if (savedInstanceState == null) {
            new CustomTab(controller.getUrl()).openCustomTab(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (controller != null && intent.getData() != null) {
            // The controller reports the redirect and then calls dismiss(), which finishes this
            // activity.
            controller.shouldOverrideUrlLoading(intent.getDataString());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (controller != null && !controller.isInWebView()) {
            // Example: onCreate opens the tab, and the first onResume sets tabShown. The user
            // backs out of the tab, and the second onResume finishes. onDestroy then reports a
            // cancel. If a redirect came first, the controller is already finished and the cancel
            // is dropped.
            if (tabShown) {
                finish();
            }
            tabShown = true;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (controller != null) {
            controller.saveStateToBundle(outState);
        }
    }

    @Override
    protected void onDestroy() {
        // isFinishing separates a real close from a configuration-change recreation. In a
        // recreation, reporting a cancel would end a login that is still running.
        if (controller != null && isFinishing()) {
            controller.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void dismiss() {
        finish();
    }
}
