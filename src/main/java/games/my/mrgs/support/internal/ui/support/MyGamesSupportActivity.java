package games.my.mrgs.support.internal.ui.support;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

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
 * The page's file input needs READ_EXTERNAL_STORAGE and its downloads WRITE_EXTERNAL_STORAGE; a
 * missing permission goes through the rationale step before the system prompt and, once refused
 * for good, the settings step.
 */
public class MyGamesSupportActivity extends Activity {
    private static final String EXTRA_PARAMS = "params";
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final int PICK_FILE = 1;
    private static final int RATIONALE = 2;
    private static final int SETTINGS = 3;

    @Nullable
    private String errorMessage;
    private MRGSMyGamesSupportParams params;
    // The page's file input waiting for its answer.
    @Nullable
    private ValueCallback<Uri[]> files;
    // The permission being asked for, and what it allows once granted.
    private String permission;
    private Runnable whenGranted;

    public static void show(@NonNull Activity activity, @NonNull MRGSMyGamesSupportParams params) {
        activity.startActivity(new Intent(activity, MyGamesSupportActivity.class).putExtra(EXTRA_PARAMS, params));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        params = (MRGSMyGamesSupportParams) getIntent().getSerializableExtra(EXTRA_PARAMS);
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
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams chooser) {
                files = callback;
                withPermission(READ, () -> startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), PICK_FILE));
                return true;
            }
        });
        webView.setDownloadListener((url, userAgent, disposition, mimeType, length) ->
                withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, () -> download(url, disposition, mimeType)));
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

    private void download(String url, String disposition, String mimeType) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url)).setMimeType(mimeType)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                        URLUtil.guessFileName(url, disposition, mimeType));
        ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
    }

    private void withPermission(String permission, Runnable whenGranted) {
        this.permission = permission;
        this.whenGranted = whenGranted;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            whenGranted.run();
        } else if (shouldShowRequestPermissionRationale(permission)) {
            ask(RATIONALE);
        } else {
            requestPermissions(new String[]{permission}, RATIONALE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            whenGranted.run();
        } else if (grantResults.length > 0 && !shouldShowRequestPermissionRationale(permission)) {
            // Refused for good (empty results are a cancelled request): only the app's settings can
            // grant it now.
            ask(SETTINGS);
        } else {
            answerFiles(null);
        }
    }

    /**
     * The rationale or settings step: the game's own activity where it named one (RESULT_OK is the
     * positive answer), else the dialog with the texts for the permission.
     */
    private void ask(int step) {
        boolean read = READ.equals(permission);
        String activity = !read ? null : step == RATIONALE
                ? params.getRequestRationalActivityClassName() : params.getRequestSettingClassName();
        if (MRGSStringUtils.isNotEmpty(activity)) {
            startActivityForResult(new Intent().setClassName(this, activity), step);
        } else if (!read) {
            showDialog(step, 0, step == RATIONALE ? params.getWritePermissionRationaleDialogParams()
                    : params.getWritePermissionSettingsDialogParams());
        } else if (step == RATIONALE) {
            showDialog(step, params.getRequestRationalDialogTheme(), params.getRequestRationalDialogHeader(),
                    params.getRequestRationalDialogText(), null, null);
        } else {
            showDialog(step, params.getRequestSettingsDialogTheme(), params.getRequestSettingsDialogHeader(),
                    params.getRequestSettingsDialogText(), params.getRequestSettingsPositiveButton(),
                    params.getRequestSettingsNegativeButton());
        }
    }

    /**
     * texts: title, message, positive and negative button (the system's OK and Cancel when null).
     */
    private void showDialog(int step, int theme, String... texts) {
        new AlertDialog.Builder(this, theme).setTitle(texts[0]).setMessage(texts[1]).setCancelable(false)
                .setPositiveButton(texts[2] != null ? texts[2] : getString(android.R.string.ok),
                        (dialog, which) -> onAnswer(step, true))
                .setNegativeButton(texts[3] != null ? texts[3] : getString(android.R.string.cancel),
                        (dialog, which) -> onAnswer(step, false))
                .show();
    }

    private void onAnswer(int step, boolean positive) {
        if (step == RATIONALE && positive) {
            requestPermissions(new String[]{permission}, RATIONALE);
            return;
        }
        if (step == SETTINGS && positive) {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getPackageName(), null)));
        } else if (step == SETTINGS && READ.equals(permission)
                && MRGSStringUtils.isNotEmpty(params.getRequestSettingsToastMessage())) {
            Toast.makeText(this, params.getRequestSettingsToastMessage(), Toast.LENGTH_SHORT).show();
        }
        answerFiles(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == PICK_FILE) {
            answerFiles(resultCode == RESULT_OK && data != null && data.getData() != null
                    ? new Uri[]{data.getData()} : null);
        } else {
            onAnswer(requestCode, resultCode == RESULT_OK);
        }
    }

    private void answerFiles(@Nullable Uri[] uris) {
        if (files != null) {
            files.onReceiveValue(uris);
            files = null;
        }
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
