// Stand-in for the Facebook SDK's GameRequestDialog (the SDK is not served here): the dialog that is
// showing answers when the run picks its recipients with pick (null: the player closes it). Only the
// members the SDK calls.
package com.facebook.gamingservices;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

public final class GameRequestDialog {
    @Nullable
    private static GameRequestDialog showing;

    private FacebookCallback<Result> callback;

    public GameRequestDialog(Activity activity) {
    }

    /**
     * The callback manager is ignored here, where the Facebook SDK routes the dialog's activity
     * result through it to the callback.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.callback = callback;
    }

    /**
     * Opens no UI, unlike the Facebook SDK's dialog; it only marks this dialog as the one pick
     * answers, replacing any earlier one.
     */
    public void show(GameRequestContent content) {
        synchronized (GameRequestDialog.class) {
            showing = this;
        }
    }

    /**
     * The run's own call, as the player: sends the request to these recipients, or closes the
     * dialog when null. The answer arrives on the main thread. False when no dialog is showing.
     */
    public static boolean pick(@Nullable List<String> recipients) {
        GameRequestDialog dialog;
        synchronized (GameRequestDialog.class) {
            dialog = showing;
            showing = null;
        }
        if (dialog == null) {
            return false;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (recipients == null) {
                dialog.callback.onCancel();
            } else {
                dialog.callback.onSuccess(new Result(recipients));
            }
        });
        return true;
    }

    public static final class Result {
        private final List<String> recipients;

        Result(List<String> recipients) {
            this.recipients = new ArrayList<>(recipients);
        }

        public List<String> getRequestRecipients() {
            return recipients;
        }
    }
}
