/*
 * Singleton for device data: an OpenUDID made once from a random UUID and kept in private
 * preferences, and the language of the default locale.
 */
package games.my.mrgs;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import games.my.mrgs.utils.MRGSSharedPreferences;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.util.Locale;
import java.util.UUID;

/**
 * The device: its OpenUDID, made once and kept, and its language.
 */
public final class MRGSDevice {
    private static final MRGSDevice INSTANCE = new MRGSDevice();
    private static final String PREFERENCES = "mrgservice.device";
    private static final String OPEN_UDID_KEY = "openUDID";

    private MRGSDevice() {
    }

    @NonNull
    public static MRGSDevice getInstance() {
        return INSTANCE;
    }

    /**
     * Gives the OpenUDID to the callback on a worker thread.
     */
    public void getOpenUDID(@NonNull CallbackOpenUDID callback) {
        // The preference read runs off the caller's thread, and the callback runs on that worker
        // thread too.
        MRGSThreadUtil.invokeInBackground(() -> callback.result(openUDID()));
    }

    /**
     * Static synchronized, so two first calls racing cannot each make and store a different id.
     */
    private static synchronized String openUDID() {
        SharedPreferences preferences = MRGSSharedPreferences.newInstance(PREFERENCES);
        String openUDID = preferences.getString(OPEN_UDID_KEY, null);
        if (openUDID == null) {
            // A UUID without dashes, 32 hex characters. apply writes to disk later, but the
            // in-memory preferences already hold the value for the next call.
            openUDID = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(OPEN_UDID_KEY, openUDID).apply();
        }
        return openUDID;
    }

    /**
     * The two-letter language of the device, e.g. "en".
     */
    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public interface CallbackOpenUDID {
        void result(String openUDID);
    }
}
