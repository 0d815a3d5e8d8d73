package games.my.mrgs.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.support.internal.ui.support.MyGamesSupportActivity;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

/**
 * Holds one support screen's settings and opens MyGamesSupportActivity with them; the result comes
 * back as a local broadcast that this class receives.
 */
public class MRGSMyGamesSupportDialog {

    public static final String CATEGORY_FEEDBACK = "feedback";
    private static final String ERROR_BUTTON_DEFAULT = "OK";
    private static final String ERROR_MESSAGE_DEFAULT = "Fail to load page";
    private static final String ERROR_TITLE_DEFAULT = "Connection error";

    private final MRGSMyGamesSupportParams params;
    private final Activity activity;
    private OnUiListener mListener;

    public MRGSMyGamesSupportDialog(@NonNull Activity activity) {
        this.params = new MRGSMyGamesSupportParams();
        this.activity = activity;
        // From Lollipop on, both permission dialogs default to the Material light alert theme.
        // Below it no theme is set here, and later setters can still override either theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            params.setRequestRationalDialogTheme(android.R.style.Theme_Material_Light_Dialog_Alert);
            params.setRequestSettingsDialogTheme(android.R.style.Theme_Material_Light_Dialog_Alert);
        }
    }

    public void show() {
        MRGSMyGamesSupport instance = MRGSMyGamesSupport.getInstance();
        // Both the module and the support instance must exist. Otherwise show() only logs and
        // drops the receiver that setListener() registered: no screen opens and the listener is
        // never called.
        if (MRGSMyGamesSupportModule.isInitialized() && instance != null) {
            MyGamesSupportActivity.show(activity, params);
        } else {
            MRGSLog.error("MRGSMyGamesSupportDialog is called but MRGSMyGamesSupportModule not initialized");
            unRegisterReceiver();
        }
    }

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An empty or missing ERROR_MESSAGE extra means the screen closed normally. Any
            // non-empty value is treated as a failure.
            if (intent.getAction().equals("MRGSMyGamesSupportActivityCallback")) {
                String errorMessage = intent.getStringExtra("ERROR_MESSAGE");
                if (!MRGSStringUtils.isEmpty(errorMessage)) {
                    Exception exception = new Exception(errorMessage);
                    // если обработчик false, то покажем диалог
                    if (mListener != null && !mListener.onError(exception)) {
                        // The configured text and the received text are joined with one space. For
                        // example, "Fail to load page" and "timeout" become "Fail to load page
                        // timeout".
                        showErrorDialog(params.getErrorTitle(), params.getErrorMessage() + " " + errorMessage);
                    }
                } else {
                    if (mListener != null) {
                        mListener.onClosed();
                    }
                }
            }
            // The receiver removes itself after the first broadcast, whatever its outcome, so the
            // listener gets at most one callback. Another show() needs setListener() again to be
            // notified.
            unRegisterReceiver();
        }
    };

    private void registerReceiver() {
        if (activity != null) {
            // Unregistering first keeps repeated setListener() calls from stacking registrations.
            // Stacked registrations would deliver each broadcast more than once.
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(broadcastReceiver);

            IntentFilter filter = new IntentFilter("MRGSMyGamesSupportActivityCallback");
            LocalBroadcastManager.getInstance(activity).registerReceiver(broadcastReceiver, filter);
        }
    }

    private void unRegisterReceiver() {
        if (activity != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(broadcastReceiver);
        }
    }

    public void setCode(@NonNull String code) {
        params.setCode(code);
    }

    /*
    * Класс активити реализующей requestRational
    * */
    public void setRequestRationalActivityClassName(String className) {
        params.setRequestRationalActivityClassName(className);
    }

    /**
     * Тексты диалога запрашивающего разрешения перед вызовом гугл окна
     *
     * @param header - заголовок диалога
     * @param text   - текст
     * @param theme  - если нужно переопределить внешний вид диалога
     */
    public void setRequestRationalDialogParams(String header, String text, int theme) {
        params.setRequestRationalDialogHeader(header);
        params.setRequestRationalDialogText(text);
        params.setRequestRationalDialogTheme(theme);
    }

    /**
     * Only header and text change here, so the theme set earlier or by the constructor stays.
     */
    public void setRequestRationalDialogParams(String header, String text) {
        params.setRequestRationalDialogHeader(header);
        params.setRequestRationalDialogText(text);
    }

    /*
    * Класс активити реализующей requestSettings
    * */
    public void setRequestSettingClassName(String className) {
        params.setRequestSettingClassName(className);
    }

    /**
     * Тексты диалога подверждающего переход на настройки
     *
     * @param header       -заголовок диалога
     * @param text         -текст
     * @param toastMessage - сообщение показываемое при отмене от перехода на настройки
     */
    public void setRequestSettingsDialogParams(String header, String text, String toastMessage) {
        params.setRequestSettingsDialogText(text);
        params.setRequestSettingsDialogHeader(header);
        params.setRequestSettingsToastMessage(toastMessage);
    }

    /**
     * Тексты диалога модтверждающего переход на настройки
     *
     * @param header       -заголовок диалога
     * @param text         -текст
     * @param toastMessage - сообщение показываемое при отмене от перехода на настройки
     * @param theme        - если нужно переопределить внешний вид диалога
     */
    public void setRequestSettingsDialogParams(String header, String text, String toastMessage, int theme) {
        params.setRequestSettingsDialogText(text);
        params.setRequestSettingsDialogHeader(header);
        params.setRequestSettingsToastMessage(toastMessage);
        params.setRequestSettingsDialogTheme(theme);
    }

    /**
     * Тексты диалога модтверждающего переход на настройки
     *
     * @param header              заголовок диалога
     * @param text                текст
     * @param toastMessage        сообщение показываемое при отмене от перехода на настройки
     * @param theme               если нужно переопределить внешний вид диалога
     *                            Тексты кнопок диалога
     * @param positiveButtonTitle заголовок позитивной кнопки
     * @param negativeButtonTitle заголовок негативной кнопки
     */
    public void setRequestSettingsDialogParams(
            String header, String text, String toastMessage, int theme, String positiveButtonTitle, String negativeButtonTitle
    ) {
        this.params.setRequestSettingsDialogText(text);
        this.params.setRequestSettingsDialogHeader(header);
        this.params.setRequestSettingsToastMessage(toastMessage);
        this.params.setRequestSettingsDialogTheme(theme);
        this.params.setRequestSettingsPositiveButton(positiveButtonTitle);
        this.params.setRequestSettingsNegativeButton(negativeButtonTitle);
    }

    /**
     * Параметры диалога перед запросом полномочий WRITE_EXTERNAL_STORAGE
     *
     * @param title        заголовок диалога
     * @param message      текст диалога
     * @param okButton     заголовок позитивной кнопки (подтверждение записи на диск)
     * @param cancelButton заголовок негативной кнопки (отказ от записи на диск)
     */
    public void setWritePermissionRationaleDialogParams(
            String title,
            String message,
            String okButton,
            String cancelButton
    ) {
        this.params.setWritePermissionRationaleDialogParams(title, message, okButton, cancelButton);
    }

    /**
     * Параметры диалога при отказе обработать полномочия WRITE_EXTERNAL_STORAGE
     *
     * @param title          заголовок диалога
     * @param message        текст диалога
     * @param settingsButton заголовок позитивной кнопки (перейти в настройки)
     * @param cancelButton   заголовок негативной кнопки (отмена)
     */
    public void setWritePermissionSettingsDialogParams(
            String title,
            String message,
            String settingsButton,
            String cancelButton
    ) {
        this.params.setWritePermissionSettingsDialogParams(title, message, settingsButton, cancelButton);
    }

    /**
     * Registration happens here, not in show(), so call this before show() or the result broadcast
     * is missed. A null listener still registers; the broadcast then only unregisters the
     * receiver.
     */
    public void setListener(OnUiListener listener) {
        this.mListener = listener;
        registerReceiver();
    }

    public void setErrorMessage(String errorMessage) {
        params.setErrorMessage(errorMessage);
    }

    public void setErrorTitle(String errorTitle) {
        params.setErrorTitle(errorTitle);
    }

    public void setErrorButton(String errorButton) {
        params.setErrorButton(errorButton);
    }

    public void setFullscreen(boolean isFullscreen) {
        params.setFullscreen(isFullscreen);
    }

    public void setCategory(String category) {
        params.setCategory(category);
    }

    public void setText(String text) {
        // The text is HTML-escaped before it is stored, so "a<b" is stored as "a&lt;b".
        params.setText(TextUtils.htmlEncode(text));
    }


    public void setLocalizationLanguage(@Nullable String localizationLanguage) {
        params.setLocalizationLanguage(localizationLanguage);
    }

    public void addExtraParam(String extraParam) {
        params.setExtraParam(extraParam);
    }

    public interface OnUiListener {
        void onClosed();

        /**
         * Return true if the error was handled. Return false to have this class show its own error
         * alert with the configured title, message and button.
         */
        boolean onError(Exception exception);
    }

    public void showFeedback() {
        // This overwrites any category set earlier.
        params.setCategory(CATEGORY_FEEDBACK);
        show();
    }

    /**
     * Built on the stored activity. LocalBroadcastManager delivers on the main thread, so the
     * alert is created on the UI thread.
     */
    private void showErrorDialog(String title, String message) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(params.getErrorButton(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Collects settings without touching any UI. A dialog is built and shown only when
     * showOnUIThread() runs, so setters called later do not affect a screen already opened.
     */
    public static class Builder {
        private String mErrorMessage;
        private String mErrorTitle;
        private String mErrorButton;

        private Activity activity;
        private String code;
        private boolean mFullscreen;
        private String mCategory;
        private String mText;
        private String mExtraParam;

        private OnUiListener mListener;

        private String mRequestRationalDialogHeader;
        private String mRequestRationalDialogText;
        private String mRequestSettingsDialogText;
        private String mRequestSettingsDialogHeader;
        private String mRequestSettingsPositiveButton;
        private String mRequestSettingsNegativeButton;
        private String mRequestSettingsToastMessage;

        private String writePermissionRationaleTitle;
        private String writePermissionRationaleMessage;
        private String writePermissionRationaleOkButton;
        private String writePermissionRationaleCancelButton;

        private String writePermissionSettingsTitle;
        private String writePermissionSettingsMessage;
        private String writePermissionSettingsSettingsButton;
        private String writePermissionSettingsCancelButton;


        @Nullable
        private String localizationLanguage;

        /**
         * The error texts start with defaults because showOnUIThread() forwards only non-empty
         * strings. Setting one to null or "" leaves the dialog's own value in place.
         */
        public Builder() {
            mErrorMessage = ERROR_MESSAGE_DEFAULT;
            mErrorTitle = ERROR_TITLE_DEFAULT;
            mErrorButton = ERROR_BUTTON_DEFAULT;
        }

        /**
         * support category: "feedback"
         *
         */
        public void setCategory(String category) {
            mCategory = category;
        }

        /**
         * User text message
         *
         */
        public void setText(String text) {
            mText = text;
        }

        /**
         * Extra param
         *
         */
        public void setExtraParam(String extraParam) {
            mExtraParam = extraParam;
        }

        /**
         * Message for user when HTTP error occurred
         *
         */
        public void setErrorMessage(String errorMessage) {
            mErrorMessage = errorMessage;
        }

        /**
         * Title for Alert Dialog which shows when HTTP error occurred
         *
         */
        public void setErrorTitle(String errorTitle) {
            mErrorTitle = errorTitle;
        }

        /**
         * Title for Error Dialog button which shows when HTTP error occurred
         *
         */
        public void setErrorButton(String errorButton) {
            mErrorButton = errorButton;
        }

        /**
         * game code
         *
         */
        public void setCode(@NonNull String code) {
            this.code = code;
        }

        /**
         * Activity where will open window
         *
         */
        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        /**
         * fullscreen setting
         *
         */
        public void setFullscreen(boolean isFullscreen) {
            mFullscreen = isFullscreen;
        }

        /**
         * параметры диалога перед вызовом гугл диалога
         *
         */
        public void setRequestRationalDialogText(String requestRationalDialogText) {
            mRequestRationalDialogText = requestRationalDialogText;
        }

        public void setRequestRationalDialogHeader(String requestRationalDialogHeader) {
            mRequestRationalDialogHeader = requestRationalDialogHeader;
        }

        public void setRequestSettingsDialogText(String requestSettingsDialogText) {
            this.mRequestSettingsDialogText = requestSettingsDialogText;
        }

        public void setRequestSettingsDialogHeader(String requestSettingsDialogHeader) {
            this.mRequestSettingsDialogHeader = requestSettingsDialogHeader;
        }

        public void setRequestSettingsPositiveButton(String requestSettingsPositiveButton) {
            this.mRequestSettingsPositiveButton = requestSettingsPositiveButton;
        }

        public void setRequestSettingsNegativeButton(String requestSettingsNegativeButton) {
            this.mRequestSettingsNegativeButton = requestSettingsNegativeButton;
        }

        public void setRequestSettingsToastMessage(String requestSettingsToastMessage) {
            this.mRequestSettingsToastMessage = requestSettingsToastMessage;
        }

        /**
         * event listener (error, close)
         *
         */
        public void setListener(OnUiListener listener) {
            this.mListener = listener;
        }

        /**
         * support UI localization
         *
         */
        public void setLocalizationLanguage(@Nullable String localizationLanguage) {
            this.localizationLanguage = localizationLanguage;
        }

        /**
         * Параметры диалога перед запросом полномочий WRITE_EXTERNAL_STORAGE
         *
         * @param title        заголовок диалога
         * @param message      текст диалога
         * @param okButton     заголовок позитивной кнопки (подтверждение записи на диск)
         * @param cancelButton заголовок негативной кнопки (отказ от записи на диск)
         */
        public void setWritePermissionRationaleDialogParams(
                String title,
                String message,
                String okButton,
                String cancelButton
        ) {
            this.writePermissionRationaleTitle = title;
            this.writePermissionRationaleMessage = message;
            this.writePermissionRationaleOkButton = okButton;
            this.writePermissionRationaleCancelButton = cancelButton;
        }

        /**
         * Параметры диалога при отказе обработать полномочия WRITE_EXTERNAL_STORAGE
         *
         * @param title          заголовок диалога
         * @param message        текст диалога
         * @param settingsButton заголовок позитивной кнопки (перейти в настройки)
         * @param cancelButton   заголовок негативной кнопки (отмена)
         */
        public void setWritePermissionSettingsDialogParams(
                String title,
                String message,
                String settingsButton,
                String cancelButton
        ) {
            this.writePermissionSettingsTitle = title;
            this.writePermissionSettingsMessage = message;
            this.writePermissionSettingsSettingsButton = settingsButton;
            this.writePermissionSettingsCancelButton = cancelButton;
        }


        /**
         * The runnable reads the fields when it runs, not when it is posted. A setter called
         * between posting and running can still change the result.
         */
        public void showOnUIThread() {
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    // A new dialog and receiver are made on every call; none is reused between
                    // calls.
                    MRGSMyGamesSupportDialog supportDialog = new MRGSMyGamesSupportDialog(activity);
                    {
                        // Empty values are skipped throughout this block so they do not overwrite
                        // what the dialog's params already hold.
                        if (MRGSStringUtils.isNotEmpty(code)) {
                            supportDialog.setCode(code);
                        }
                        // Header and text must both be non-empty, otherwise neither is applied. No
                        // theme is forwarded, so the constructor's default stays.
                        if (!TextUtils.isEmpty(mRequestRationalDialogHeader)
                                && !TextUtils.isEmpty(mRequestRationalDialogText)) {
                            supportDialog.setRequestRationalDialogParams(mRequestRationalDialogHeader, mRequestRationalDialogText);
                        }
                        // Header and text must both be non-empty. The toast message and the
                        // button titles are forwarded as they are, even when null.
                        if (!TextUtils.isEmpty(mRequestSettingsDialogHeader)
                                && !TextUtils.isEmpty(mRequestSettingsDialogText)) {
                            supportDialog.setRequestSettingsDialogParams(mRequestSettingsDialogHeader, mRequestSettingsDialogText, mRequestSettingsToastMessage);
                            supportDialog.params.setRequestSettingsPositiveButton(mRequestSettingsPositiveButton);
                            supportDialog.params.setRequestSettingsNegativeButton(mRequestSettingsNegativeButton);
                        }
                        if (!TextUtils.isEmpty(mErrorMessage)) {
                            supportDialog.setErrorMessage(mErrorMessage);
                        }
                        if (!TextUtils.isEmpty(mErrorTitle)) {
                            supportDialog.setErrorTitle(mErrorTitle);
                        }
                        if (!TextUtils.isEmpty(mErrorButton)) {
                            supportDialog.setErrorButton(mErrorButton);
                        }
                        if (!TextUtils.isEmpty(mCategory)) {
                            supportDialog.setCategory(mCategory);
                        }
                        if (!TextUtils.isEmpty(mText)) {
                            // The dialog's setText HTML-escapes this value, so pass plain text;
                            // already-escaped text would be escaped twice.
                            supportDialog.setText(mText);
                        }
                        if (!TextUtils.isEmpty(mExtraParam)) {
                            supportDialog.addExtraParam(mExtraParam);
                        }
                        if (MRGSStringUtils.isNotEmpty(localizationLanguage)) {
                            supportDialog.setLocalizationLanguage(localizationLanguage);
                        }
                    }

                    // Unlike the block above, both permission dialogs get their values even when
                    // null or empty.
                    supportDialog.setWritePermissionRationaleDialogParams(
                            writePermissionRationaleTitle,
                            writePermissionRationaleMessage,
                            writePermissionRationaleOkButton,
                            writePermissionRationaleCancelButton
                    );

                    supportDialog.setWritePermissionSettingsDialogParams(
                            writePermissionSettingsTitle,
                            writePermissionSettingsMessage,
                            writePermissionSettingsSettingsButton,
                            writePermissionSettingsCancelButton
                    );

                    // The listener is set before show() so the receiver is registered before the
                    // activity can send its result.
                    supportDialog.setListener(mListener);
                    supportDialog.setFullscreen(mFullscreen);
                    supportDialog.show();
                }
            });
        }

        public void showFeedbackOnUIThread() {
            // This changes the builder's own category, so later showOnUIThread() calls on the same
            // builder also open feedback.
            setCategory(CATEGORY_FEEDBACK);
            showOnUIThread();
        }
    }
}
