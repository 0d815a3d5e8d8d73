/*
 * MRGServiceImpl calls these hooks on every loaded module of this type, initialized or not.
 * onAppStart comes before onStart for the activity that brings the app forward.
 */
package games.my.mrgs.internal;

import android.app.Activity;

import androidx.annotation.NonNull;

/**
 * A module that hears the game's activities; every hook does nothing unless overridden.
 */
public abstract class MRGSLifecycleModule implements MRGSModule {

    /**
     * The app came to the foreground with this activity.
     */
    public void onAppStart(@NonNull Activity activity) {
    }

    public void onStart(@NonNull Activity activity) {
    }

    public void onStop(@NonNull Activity activity) {
    }
}
