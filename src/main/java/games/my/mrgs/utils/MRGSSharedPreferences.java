package games.my.mrgs.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGService;

/**
 * The app's private preferences file of the given name.
 */
public final class MRGSSharedPreferences {

    private MRGSSharedPreferences() {
    }

    @NonNull
    public static SharedPreferences newInstance(@NonNull String fileName) {
        return MRGService.getAppContext().getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }
}
