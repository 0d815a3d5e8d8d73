/*
 * Client entry point for the support service: checks a user's unread support tickets, holds the
 * credentials, theme, custom user id and branch used for support, and starts or cancels account
 * deletion. The static checkTickets path runs on a background thread, resolves project and user
 * ids, asks the server for unread counts and posts the result to the main thread, optionally
 * feeding the global TicketListener. Deletion requests are coalesced: callers queue in shared
 * lists, only the first caller triggers an API call, and the onRequestAccountDeletion and
 * onCancelAccountDeletion hooks flush the queues when answers arrive.
 */
package games.my.mrgs.support;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.WorkerThread;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.support.internal.api.Callback;
import games.my.mrgs.support.internal.api.MRGSSupportApi;
import games.my.mrgs.support.internal.api.MRGSSupportApiImpl;
import games.my.mrgs.support.internal.api.Response;
import games.my.mrgs.support.internal.api.data.UnreadMessages;
import games.my.mrgs.support.internal.api.requests.UnreadMessagesRequest;
import games.my.mrgs.support.internal.common.MRGSSupportError;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MRGSMyGamesSupport {

    private static final String TAG = MRGSMyGamesSupport.class.getSimpleName();

    /**
     * Codes reported through MRGSError; the project-id and user codes come from checkTickets, and
     * ERROR_USER_NOT_SET and INVALID_PARAMS from the account deletion methods.
     */
    public static final int ERROR_PROJECT_ID_INVALID = 1011;
    public static final int ERROR_USER_NOT_SET = 1010;
    public static final int INVALID_PARAMS = 1021;
    public static final int UNKNOWN_ERROR = 1020;
    public static final int NETWORK_ERROR = 1022;
    public static final int TICKET_NOT_FOUND = 1023;

    /**
     * Single global listener replaced by setTicketListener; invokeListener reads it once into a
     * local, so a later replacement does not affect a post already scheduled.
     */
    private static TicketListener mListener;

    public enum WidgetTheme {
        LIGHT("light-default"),
        DARK("dark-default"),
        DARK_ORANGE("dark-orange"),
        SYSTEM("");

        public final String themeName;

        WidgetTheme(String themeName) {
            this.themeName = themeName;
        }
    }

    public interface TicketListener {
        void onTicketResponse(boolean existNotifications);
    }

    public interface TicketCallback {
        void onTickets(int countNotifications, @Nullable MRGSError error);
    }

    /**
     * Pairs a social network with its token; equality and hashing use both fields, and toMRGSMap
     * turns it into network and token keys, e.g. MY_GAMES with token t becomes network=mygames,
     * token=t.
     */
    public static final class Credential implements Parcelable {

        private static final String J_NETWORK = "network";
        private static final String J_TOKEN = "token";

        public final SocialNetwork socialNetwork;
        public final String token;

        protected Credential(Parcel in) {
            // Reads fields in the same order writeToParcel writes them; the network travels as its
            // enum ordinal, so reordering SocialNetwork constants changes how already parcelled
            // values are read back.
            this.socialNetwork = SocialNetwork.values()[in.readInt()];
            this.token = in.readString();
        }

        public static final Creator<Credential> CREATOR = new Creator<Credential>() {
            @Override
            public Credential createFromParcel(Parcel in) {
                return new Credential(in);
            }

            @Override
            public Credential[] newArray(int size) {
                return new Credential[size];
            }
        };

        public Credential(@NonNull SocialNetwork socialNetwork, @NonNull String token) {
            this.socialNetwork = socialNetwork;
            this.token = token;
        }

        @NonNull
        public MRGSMap toMRGSMap() {
            MRGSMap map = new MRGSMap();
            map.put(J_NETWORK, socialNetwork.shortName);
            map.put(J_TOKEN, token);
            return map;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            Credential that = (Credential) obj;
            return socialNetwork == that.socialNetwork && token.equals(that.token);
        }

        @Override
        public int hashCode() {
            int result = socialNetwork.hashCode();
            result = 31 * result + token.hashCode();
            return result;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(socialNetwork.ordinal());
            dest.writeString(this.token);
        }

        public enum SocialNetwork {
            FACEBOOK("fb"),
            MY_GAMES("mygames");

            final String shortName;

            SocialNetwork(String shortName) {
                this.shortName = shortName;
            }
        }
    }

    /**
     * Delegates to the module, which may return null as annotated; checkTickets treats null as not
     * initialised.
     */
    @Nullable
    public static MRGSMyGamesSupport getInstance() {
        return MRGSMyGamesSupportModule.getInstance();
    }

    public static void setTicketListener(TicketListener listener) {
        mListener = listener;
    }

    /**
     * Overload whose callback ignores errors and only forwards to the listener whether the count
     * is above zero, e.g. 3 unread gives true and 0 gives false.
     */
    public static void checkTickets(final Context context) {
        checkTickets(context, new TicketCallback() {
            @Override
            public void onTickets(int countNotifications, @Nullable MRGSError error) {
                if (error == null) {
                    invokeListener(context, countNotifications > 0);
                }
            }
        });
    }

    /**
     * Only the callback is checked synchronously; the rest runs on a background thread and every
     * outcome, success or error, is reported through invokeCallback on the context's main looper.
     */
    public static void checkTickets(final Context context, final TicketCallback callback) {
        MRGSLog.function();

        if (callback == null) {
            MRGSLog.error("MRGSMyGamesSupport checkTickets, callback cannot be null.");
            return;
        }

        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                final MRGSMyGamesSupport supportModule = MRGSMyGamesSupport.getInstance();
                // Guards run in order: module initialised, project id set, user id resolved; each
                // failure reports a count of 0 with an error and stops before any request is sent.
                if (!MRGSMyGamesSupportModule.isInitialized() || supportModule == null) {
                    MRGSLog.error("MRGSMyGamesSupport checkTickets called but MRGSMyGamesSupportModule not initialized");
                    MRGSError error = MRGSSupportError.newError(
                            -1, "MRGSMyGamesSupport checkTickets called but MRGSMyGamesSupportModule not initialized");
                    invokeCallback(context, 0, error, callback);
                    return;
                }

                final String projectId = supportModule.getProjectId();
                if (MRGSStringUtils.isEmpty(projectId)) {
                    MRGSLog.error("MRGSMyGamesSupport checkTickets called but projectId was not set");
                    MRGSError error = MRGSSupportError.newError(
                            ERROR_PROJECT_ID_INVALID, "MRGSMyGamesSupport checkTickets called but projectId was not set");
                    invokeCallback(context, 0, error, callback);
                    return;
                }

                final String userId;
                // A custom user id set on the instance takes precedence over the signed-in user's
                // id.
                if (MRGSStringUtils.isNotEmpty(supportModule.getCustomUserId())) {
                    userId = supportModule.getCustomUserId();
                } else {
                    userId = MRGSUsers.getInstance().getCurrentUserId();
                }
                if (MRGSStringUtils.isEmpty(userId)) {
                    MRGSMetrics.addMetric(-18, 0, 0, 3);
                    MRGSLog.error("MRGSMyGamesSupport checkTickets called but user not set");
                    MRGSError error = MRGSSupportError.newError(
                            ERROR_USER_NOT_SET, "MRGSMyGamesSupport checkTickets called but user not set");
                    invokeCallback(context, 0, error, callback);
                    return;
                }

                // If the last answer for this same user said they have no support profile, 0 is
                // reported without a request; a different user, or setUserHasInSupport, forces a
                // new request.
                if (!supportModule.hasUserInSupport && userId.equals(supportModule.lastCheckTicketsForUser)) {
                    MRGSLog.d(TAG + " return unread messages 0 because there is no current user in MyGames Support");
                    invokeCallback(context, 0, null, callback);
                    return;
                }

                UnreadMessagesRequest.newRequest(projectId, userId).enqueue(new Callback<UnreadMessages>() {
                    @Override
                    public void onResponse(@NonNull Response<UnreadMessages> response) {
                        MRGSLog.d(TAG + " unread messages response: " + response);
                        int countTickets = 0;
                        UnreadMessages data = response.getData();
                        // The cache fields change only when the response carries data; a response
                        // without data still reports success with a count of 0 and leaves the
                        // previous cache untouched.
                        if (data != null) {
                            countTickets = data.unread;
                            supportModule.hasUserInSupport = data.hasUser;
                            supportModule.lastCheckTicketsForUser = userId;
                        }
                        invokeCallback(context, countTickets, null, callback);
                    }

                    @Override
                    public void onFailure(@NonNull Throwable t) {
                        // Any failure becomes a -1 coded error with count 0, and the cache fields
                        // stay unchanged.
                        String msg = "Fail to check user tickets in MyGamesSupport: " + t.getMessage();
                        MRGSLog.error(msg);
                        MRGSError error = MRGSSupportError.newError(-1, msg);
                        invokeCallback(context, 0, error, callback);
                    }
                });
            }
        });
    }

    public static void checkTicketsWithDelay(final Context context, int delayMillis) {
        // The Handler is bound to the main looper, so this can be called from any thread; after
        // delayMillis it runs the listener-only checkTickets.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                MRGSMyGamesSupport.checkTickets(context);
            }
        }, delayMillis);
    }

    /**
     * Transport used by the deletion methods, built once from the alias and host given to the
     * constructor.
     */
    private final MRGSSupportApi api;

    /**
     * Kept in insertion order with duplicates allowed; getAuthentications hands out a copy, so
     * callers cannot change this list through it.
     */
    private final List<Credential> credentials = new ArrayList<>();
    /**
     * Together with lastCheckTicketsForUser this is the cache checkTickets reads and writes from
     * background threads, hence volatile; starting at true means the first check for any user
     * always goes to the server.
     */
    private volatile boolean hasUserInSupport = true;
    private volatile String lastCheckTicketsForUser = null;
    private WidgetTheme widgetTheme = WidgetTheme.LIGHT;

    /**
     * Callers waiting on the single pending deletion request, guarded by synchronizing on the list
     * itself.
     */
    private final List<BiConsumer<MRGSMyGamesSupportTicket, MRGSError>> deleteProfileCallbacks = new ArrayList<>();
    /**
     * Per-ticket queues of cancellation callers, guarded by synchronizing on the map; after a
     * flush an entry stays as an empty list and is reused by the next request for that ticket.
     */
    private final Map<Long, List<Consumer<MRGSError>>> cancelProfileDeletionCallbacks = new HashMap<Long, List<Consumer<MRGSError>>>();

    @Nullable
    private String customUserId;
    private String supportBranch = "";

    MRGSMyGamesSupport(@NonNull String alias, @NonNull MRGSHost host) {
        api = new MRGSSupportApiImpl(alias, host);
    }

    @Nullable
    public String getCustomUserId() {
        return customUserId;
    }

    public void setCustomUserId(@Nullable String customUserId) {
        this.customUserId = customUserId;
    }

    @NonNull
    public WidgetTheme getWidgetTheme() {
        return widgetTheme;
    }

    public void setWidgetTheme(@NonNull WidgetTheme widgetTheme) {
        this.widgetTheme = widgetTheme;
    }

    @NonNull
    public List<Credential> getAuthentications() {
        return new ArrayList<>(credentials);
    }

    public void addAuthentication(@NonNull Credential credential) {
        credentials.add(credential);
    }

    @NonNull
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public String getSupportBranch() {
        return supportBranch;
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public void setSupportBranch(@NonNull String supportBranch) {
        this.supportBranch = supportBranch;
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public void setUserHasInSupport() {
        hasUserInSupport = true;
    }

    private static void invokeListener(final Context context, final boolean hasNotifications) {
        // Does nothing without a listener; otherwise posts the boolean to the context's main
        // looper.
        final TicketListener listener = mListener;
        if (listener == null) return;
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onTicketResponse(hasNotifications);
            }
        });
    }

    private static void invokeCallback(
            final Context context,
            final int countNotifications,
            @Nullable final MRGSError error,
            @NonNull final TicketCallback callback) {
        // With a null context nothing is posted, so the callback is never called.
        if (context != null) {
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onTickets(countNotifications, error);
                }
            });
        }
    }

    @NonNull
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public String getProjectId() {
        // The project id is the application id from MRGSApplication; checkTickets treats an empty
        // one as ERROR_PROJECT_ID_INVALID.
        return MRGSApplication.getInstance().getAppId();
    }

    public void requestAccountDeletion(@NonNull final BiConsumer<MRGSMyGamesSupportTicket, MRGSError> callback) {
        MRGSLog.function();

        // A missing signed-in user is reported at once on the caller's thread; otherwise the
        // OpenUDID is fetched asynchronously and the caller joins the shared deletion queue with
        // it. The custom user id is not consulted here.
        final String userId = MRGSUsers.getInstance().getCurrentUserId();
        if (MRGSStringUtils.isEmpty(userId)) {
            callback.accept(null, new MRGSError(ERROR_USER_NOT_SET, "User wasn't set."));
            return;
        }

        MRGSDevice.getInstance().getOpenUDID(new MRGSDevice.CallbackOpenUDID() {
            @Override
            public void result(String openUDID) {
                requestAccountDeletion(userId, openUDID, callback);
            }
        });
    }

    private void requestAccountDeletion(
            @NonNull String userId,
            @NonNull String openUDID,
            @NonNull BiConsumer<MRGSMyGamesSupportTicket, MRGSError> callback) {
        // Only the caller that finds the queue empty sends deleteProfile; later callers just wait,
        // so overlapping requests share one server call and one result until
        // onRequestAccountDeletion empties the list.
        synchronized (deleteProfileCallbacks) {
            if (deleteProfileCallbacks.isEmpty()) {
                deleteProfileCallbacks.add(callback);
                api.deleteProfile(userId, openUDID);
            } else {
                deleteProfileCallbacks.add(callback);
            }
        }
    }

    public void cancelAccountDeletionRequest(long ticketId, @NonNull Consumer<MRGSError> callback) {
        MRGSLog.function();

        final String userId = MRGSUsers.getInstance().getCurrentUserId();
        if (MRGSStringUtils.isEmpty(userId)) {
            callback.accept(new MRGSError(ERROR_USER_NOT_SET, "User wasn't set."));
            return;
        }

        // ticketId must be positive; 0 or a negative value is rejected with INVALID_PARAMS before
        // the queue is touched.
        if (ticketId <= 0) {
            callback.accept(new MRGSError(INVALID_PARAMS, "ticketId cannot be zero or negative."));
            return;
        }

        synchronized (cancelProfileDeletionCallbacks) {
            List<Consumer<MRGSError>> callbacks = cancelProfileDeletionCallbacks.get(ticketId);
            if (callbacks == null) {
                callbacks = new ArrayList<>();
                cancelProfileDeletionCallbacks.put(ticketId, callbacks);
            }
            // Same coalescing as deletion, but per ticket: two cancels for ticket 42 while one is
            // pending produce one cancelProfileDeletion call, and both callbacks get its result.
            if (callbacks.isEmpty()) {
                callbacks.add(callback);
                api.cancelProfileDeletion(userId, ticketId);
            } else {
                callbacks.add(callback);
            }
        }
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    @WorkerThread
    public void onRequestAccountDeletion(@Nullable final MRGSMyGamesSupportTicket ticket, @Nullable final MRGSError error) {
        synchronized (deleteProfileCallbacks) {
            // Snapshot and clear under the lock so any request arriving afterwards starts a fresh
            // server call; every waiting caller receives the same ticket and error through
            // MRGSThreadUtil.invokeInUiThread.
            final List<BiConsumer<MRGSMyGamesSupportTicket, MRGSError>> callbacks = new ArrayList<>(deleteProfileCallbacks);
            deleteProfileCallbacks.clear();
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    for (BiConsumer<MRGSMyGamesSupportTicket, MRGSError> callback : callbacks) {
                        callback.accept(ticket, error);
                    }
                }
            });
        }
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    @WorkerThread
    public void onCancelAccountDeletion(
            long ticketId,
            @Nullable final MRGSError error) {
        synchronized (cancelProfileDeletionCallbacks) {
            final List<Consumer<MRGSError>> callbacks =
                    cancelProfileDeletionCallbacks.get(ticketId);
            // A result for a ticket with no waiting callers is ignored; otherwise the waiters are
            // copied and the list is cleared in place, keeping the map entry for reuse.
            if (callbacks != null && !callbacks.isEmpty()) {
                final List<Consumer<MRGSError>> callbacksToInvoke =
                        new ArrayList<Consumer<MRGSError>>(callbacks);
                callbacks.clear();
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (Consumer<MRGSError> callback : callbacksToInvoke) {
                            callback.accept(error);
                        }
                    }
                });
            }
        }
    }
}
