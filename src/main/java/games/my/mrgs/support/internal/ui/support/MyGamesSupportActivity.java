package games.my.mrgs.support.internal.ui.support;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.showcase.internal.utils.UiUtils;
import games.my.mrgs.support.MRGSMyGamesSupport;
import games.my.mrgs.support.MRGSMyGamesSupportParams;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

/**
 * The support screen: a WebView on the support page of the support address, for the app, the user
 * and the screen's params. When it closes it sends the local broadcast
 * "MRGSMyGamesSupportActivityCallback", with "ERROR_MESSAGE" when the page failed to load.
 */
public class MyGamesSupportActivity extends Activity {
    private static final String EXTRA_PARAMS = "params";

    @Nullable
    private String errorMessage;

    public static void show(@NonNull Activity activity, @NonNull MRGSMyGamesSupportParams params) {
        activity.startActivity(new Intent(activity, MyGamesSupportActivity.class).putExtra(EXTRA_PARAMS, params));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MRGSMyGamesSupportParams params = (MRGSMyGamesSupportParams) getIntent().getSerializableExtra(EXTRA_PARAMS);
        MRGSMyGamesSupport support = MRGSMyGamesSupport.getInstance();
        if (params.isFullscreen()) {
            UiUtils.applyFullScreenMode(getWindow());
        }
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // A failure always carries a text, as an empty one would read as a plain close.
                errorMessage = MRGSStringUtils.isEmpty(description) ? "error " + errorCode : description;
                finish();
            }
        });
        setContentView(webView);
        // The user may write to support here, so the next ticket check asks the server again.
        support.setUserHasInSupport();
        webView.loadUrl(pageUrl(support, params));
    }

    @NonNull
    private static String pageUrl(@NonNull MRGSMyGamesSupport support, @NonNull MRGSMyGamesSupportParams params) {
        MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
        String user = MRGSStringUtils.isNotEmpty(support.getCustomUserId())
                ? support.getCustomUserId() : MRGSUsers.getInstance().getCurrentUserId();
        MRGSList credentials = new MRGSList();
        for (MRGSMyGamesSupport.Credential credential : support.getAuthentications()) {
            credentials.add(credential.toMRGSMap());
        }
        credentials.addAll(service.getCredentials());
        Uri.Builder url = Uri.parse(service.getHost().getSupportUrl()).buildUpon();
        String[][] query = {{"project", support.getProjectId()}, {"user", user},
                {"theme", support.getWidgetTheme().themeName}, {"code", params.getCode()},
                {"category", params.getCategory()}, {"text", params.getText()}, {"extra", params.getExtraParam()},
                {"lang", params.getLocalizationLanguage()}};
        for (String[] pair : query) {
            if (MRGSStringUtils.isNotEmpty(pair[1])) {
                url.appendQueryParameter(pair[0], pair[1]);
            }
        }
        if (!credentials.isEmpty()) {
            url.appendQueryParameter("credentials", MRGSJson.stringWithObject(credentials));
        }
        return url.build().toString();
    }

    @Override
    protected void onDestroy() {
        if (isFinishing()) {
            Intent result = new Intent("MRGSMyGamesSupportActivityCallback");
            if (errorMessage != null) {
                result.putExtra("ERROR_MESSAGE", errorMessage);
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        }
        super.onDestroy();
    }
}
