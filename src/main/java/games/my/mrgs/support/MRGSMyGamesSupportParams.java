/*
 * Holds the settings of one support screen as plain mutable fields with getters and setters, so
 * Java serialization can write and rebuild the object whole. It carries the code, category, text
 * and extra value, the language and fullscreen flag, the load-error dialog texts, and the texts,
 * themes and class names of the permission rationale and settings dialogs. No setter checks its
 * value. Every field not set stays null, false or 0, except the three error texts, which start
 * with defaults. The two write-permission dialogs keep their four texts each in fixed-size arrays
 * that are filled in one call.
 */
package games.my.mrgs.support;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;

/**
 * One support screen's settings, carried from MRGSMyGamesSupportDialog to the support activity in
 * its intent.
 */
public final class MRGSMyGamesSupportParams implements Serializable {

    private String code;
    private String category;
    private String text;
    private String extraParam;
    private String localizationLanguage;
    /**
     * False unless set, since a primitive boolean has no unset state.
     */
    private boolean fullscreen;

    // The dialog builder's defaults, so a dialog used without the builder shows the same texts.
    private String errorTitle = "Connection error";
    private String errorMessage = "Fail to load page";
    private String errorButton = "OK";

    private String requestRationalActivityClassName;
    private String requestRationalDialogHeader;
    private String requestRationalDialogText;
    /**
     * Both dialog theme fields stay 0 when never set.
     */
    private int requestRationalDialogTheme;
    private String requestSettingClassName;
    private String requestSettingsDialogHeader;
    private String requestSettingsDialogText;
    private int requestSettingsDialogTheme;
    private String requestSettingsToastMessage;
    private String requestSettingsPositiveButton;
    private String requestSettingsNegativeButton;
    /**
     * Both arrays are final and always hold four slots, in the order the getters' comments give. A
     * new instance has four nulls in each, and setters fill them in place rather than replace
     * them.
     */
    private final String[] writePermissionRationaleDialogParams = new String[4];
    private final String[] writePermissionSettingsDialogParams = new String[4];

    public String getCode() {
        return code;
    }

    public void setCode(@NonNull String code) {
        this.code = code;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * HTML-escaped by the dialog.
     */
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getExtraParam() {
        return extraParam;
    }

    public void setExtraParam(String extraParam) {
        this.extraParam = extraParam;
    }

    @Nullable
    public String getLocalizationLanguage() {
        return localizationLanguage;
    }

    /**
     * Takes null to clear the language, which is also null when never set.
     */
    public void setLocalizationLanguage(@Nullable String localizationLanguage) {
        this.localizationLanguage = localizationLanguage;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    public String getErrorTitle() {
        return errorTitle;
    }

    /**
     * Replacing a default with null is allowed. The getter then returns null.
     */
    public void setErrorTitle(String errorTitle) {
        this.errorTitle = errorTitle;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorButton() {
        return errorButton;
    }

    public void setErrorButton(String errorButton) {
        this.errorButton = errorButton;
    }

    public String getRequestRationalActivityClassName() {
        return requestRationalActivityClassName;
    }

    public void setRequestRationalActivityClassName(String className) {
        this.requestRationalActivityClassName = className;
    }

    public String getRequestRationalDialogHeader() {
        return requestRationalDialogHeader;
    }

    public void setRequestRationalDialogHeader(String header) {
        this.requestRationalDialogHeader = header;
    }

    public String getRequestRationalDialogText() {
        return requestRationalDialogText;
    }

    public void setRequestRationalDialogText(String text) {
        this.requestRationalDialogText = text;
    }

    public int getRequestRationalDialogTheme() {
        return requestRationalDialogTheme;
    }

    public void setRequestRationalDialogTheme(int theme) {
        this.requestRationalDialogTheme = theme;
    }

    public String getRequestSettingClassName() {
        return requestSettingClassName;
    }

    public void setRequestSettingClassName(String className) {
        this.requestSettingClassName = className;
    }

    public String getRequestSettingsDialogHeader() {
        return requestSettingsDialogHeader;
    }

    public void setRequestSettingsDialogHeader(String header) {
        this.requestSettingsDialogHeader = header;
    }

    public String getRequestSettingsDialogText() {
        return requestSettingsDialogText;
    }

    public void setRequestSettingsDialogText(String text) {
        this.requestSettingsDialogText = text;
    }

    public int getRequestSettingsDialogTheme() {
        return requestSettingsDialogTheme;
    }

    public void setRequestSettingsDialogTheme(int theme) {
        this.requestSettingsDialogTheme = theme;
    }

    public String getRequestSettingsToastMessage() {
        return requestSettingsToastMessage;
    }

    public void setRequestSettingsToastMessage(String toastMessage) {
        this.requestSettingsToastMessage = toastMessage;
    }

    public String getRequestSettingsPositiveButton() {
        return requestSettingsPositiveButton;
    }

    public void setRequestSettingsPositiveButton(String title) {
        this.requestSettingsPositiveButton = title;
    }

    public String getRequestSettingsNegativeButton() {
        return requestSettingsNegativeButton;
    }

    public void setRequestSettingsNegativeButton(String title) {
        this.requestSettingsNegativeButton = title;
    }

    /**
     * The title, message, ok and cancel button.
     */
    public String[] getWritePermissionRationaleDialogParams() {
        // Returns the field itself, not a copy, so a write to the returned array changes these
        // params.
        return writePermissionRationaleDialogParams;
    }

    public void setWritePermissionRationaleDialogParams(String title, String message, String okButton, String cancelButton) {
        // All four slots are overwritten at once, so passing null for one argument clears that
        // slot.
        setAll(writePermissionRationaleDialogParams, title, message, okButton, cancelButton);
    }

    /**
     * The title, message, settings and cancel button.
     */
    public String[] getWritePermissionSettingsDialogParams() {
        return writePermissionSettingsDialogParams;
    }

    public void setWritePermissionSettingsDialogParams(String title, String message, String settingsButton, String cancelButton) {
        setAll(writePermissionSettingsDialogParams, title, message, settingsButton, cancelButton);
    }

    private static void setAll(String[] target, String... values) {
        // Copies exactly target.length values, four, from the varargs; both setters pass four.
        // Slot i gets the i-th argument, so title lands in 0 and the cancel button in 3. A shorter
        // values array makes arraycopy throw.
        System.arraycopy(values, 0, target, 0, target.length);
    }
}
