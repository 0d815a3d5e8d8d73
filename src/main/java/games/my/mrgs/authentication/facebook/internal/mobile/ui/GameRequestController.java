/*
 * Builds the apprequests dialog URL from the caller's arguments and opens it through
 * CustomTabMainActivity.openDialog. It then maps the receiver's answer to the
 * GameRequestResultCallback. A code other than RESULT_OK is a cancel. A redirect with a request id
 * succeeds with the recipient list, and anything else becomes the error from errorOf.
 */
package games.my.mrgs.authentication.facebook.internal.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.facebook.internal.FacebookUtils;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Facebook's game request dialog (apprequests) in a Custom Tab. Its redirect fb{appId}://authorize
 * carries the request id and the recipients as to[n]; the recipients are the result, on the UI
 * thread. A smart request goes only to friends who do not play yet.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class GameRequestController {

    private GameRequestController() {
    }

    public static void requestWithChromeTabs(@NonNull Activity activity, @NonNull String facebookAppId,
                                             @Nullable String message, @Nullable String title, boolean smart,
                                             @Nullable List<String> friendsIds,
                                             @NonNull MRGSSocial.GameRequestResultCallback callback) {
        Bundle parameters = new Bundle();
        parameters.putString("app_id", facebookAppId);
        parameters.putString("redirect_uri", FacebookUtils.getRedirectUrl(facebookAppId));
        // A null message or title is stored as a null value; how it appears in the URL depends on
        // Utility.buildUri.
        parameters.putString("message", message);
        parameters.putString("title", title);
        if (smart) {
            parameters.putString("filters", "app_non_users");
        }
        if (friendsIds != null && !friendsIds.isEmpty()) {
            // Pre-selected recipients are joined with commas, so ["11", "22"] becomes "11,22". A
            // null or empty list leaves the key out.
            parameters.putString("to", String.join(",", friendsIds));
        }
        String url = Utility.buildUri("m.facebook.com", "/v11.0/dialog/apprequests", parameters).toString();
        // A Handler on the main looper makes onReceiveResult, and so the callback, run on the UI
        // thread.
        CustomTabMainActivity.openDialog(activity, url, new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle redirect) {
                if (resultCode != Activity.RESULT_OK) {
                    callback.onError(AuthErrors.canceled());
                } else if (redirect.getString("request") != null) {
                    ArrayList<String> recipients = redirect.getStringArrayList("to");
                    // A redirect with no to entries still succeeds, with an empty list rather than
                    // null.
                    callback.onSuccess(recipients != null ? recipients : new ArrayList<>());
                } else {
                    callback.onError(CustomTabMainActivity.errorOf(redirect));
                }
            }
        });
    }
}
