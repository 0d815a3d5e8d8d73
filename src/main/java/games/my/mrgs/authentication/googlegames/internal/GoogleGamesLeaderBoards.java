/*
 * Implements the leaderboard calls of the authentication module on top of the Google Play Games
 * LeaderboardsClient. Each public call first checks for a signed-in Google account and for a
 * current activity from MRGService. If either is missing, it reports the matching AuthErrors value
 * and returns. Otherwise it builds a fresh client and passes results or errors to the caller's
 * callback from the task listener. Score queries also fetch the current user, so each returned
 * score carries it. The three score-list queries share prevResult, which keeps the last non-empty
 * score buffer per leaderboard id; getMoreScores pages from that buffer, so it depends on an
 * earlier top or player-centered query for the same id.
 */
package games.my.mrgs.authentication.googlegames.internal;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.tasks.Task;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.MRGSScore;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class GoogleGamesLeaderBoards implements MRGSLeaderBoards {

	/**
	 * Request code given to startActivityForResult when showAll and show open a leaderboard
	 * screen, so the hosting activity can match the returned result to these calls.
	 */
	static final int LEADERBOARD_REQUEST_CODE = 2;

	@NonNull
	private final MRGSAuthentication authentication;

	/**
	 * Set once at construction and never replaced, so an instance built with an empty Optional
	 * reports notLoggedIn on every call.
	 */
	@NonNull
	private final Optional<GoogleSignInAccount> signInAccount;

	/**
	 * Last non-empty score buffer per leaderboard id, kept unreleased as the paging anchor for
	 * getMoreScores. Only getMRGSScores writes or releases entries, which keeps at most one live
	 * buffer per id.
	 */
	@NonNull
	private final HashMap<String, LeaderboardScoreBuffer> prevResult;

	GoogleGamesLeaderBoards(@NonNull MRGSAuthentication authentication, @NonNull Optional<GoogleSignInAccount> signInAccount) {

		this.authentication = authentication;
		this.signInAccount = signInAccount;
		this.prevResult = new HashMap<>();
	}

	private boolean isNotLoggedIn() {

		return !signInAccount.isPresent();
	}

	@Override
	public void getList(boolean forceReload, @NonNull MRGSLeaderboardListCallback callback) {

		MRGSLog.function();

		Preconditions.checkNotNull(callback, "MRGSLeaderboardListCallback cannot be null.");

		// The checks run in this order, so with no account the error is notLoggedIn even when no
		// activity is attached either.
		if (isNotLoggedIn()) {

			callback.onError(AuthErrors.notLoggedIn());
			return;
		}

		final Activity currentActivity = MRGService.getInstance().getCurrentActivity();

		if (currentActivity == null) {

			callback.onError(AuthErrors.activityNotAttached());
			return;
		}

		final LeaderboardsClient leaderboardsClient = Games.getLeaderboardsClient(currentActivity, signInAccount.get());

		// forceReload is passed to the client unchanged.
		final Task<AnnotatedData<LeaderboardBuffer>> task = leaderboardsClient.loadLeaderboardMetadata(forceReload);

		task.addOnCompleteListener(completedTask -> {

			if (!completedTask.isSuccessful()) {

				callback.onError(AuthErrors.apiError("Couldn't get leaderboards list."));
				return;
			}

			// AnnotatedData.get() can yield null, so the buffer is checked before use.
			final LeaderboardBuffer leaderboardBuffer = completedTask.getResult().get();

			if (leaderboardBuffer == null) {

				callback.onError(AuthErrors.apiError("LeaderboardBuffer is null."));
				return;
			}

			final List<MRGSLeaderboard> leaderboards = new ArrayList<>(leaderboardBuffer.getCount());

			for (int i = 0, count = leaderboardBuffer.getCount(); i < count; i++) {

				final Leaderboard googleGamesLeaderboard = leaderboardBuffer.get(i);
				// freeze() copies each entry out of the buffer. This is needed because the buffer
				// is released below, and entries read from it would not stay valid after that.
				final GoogleGamesLeaderBoard leaderboard = new GoogleGamesLeaderBoard(googleGamesLeaderboard.freeze());

				leaderboards.add(leaderboard);
			}

			// Released only after every entry is frozen, so the list handed to the callback holds
			// no reference to the buffer.
			leaderboardBuffer.release();

			callback.onSuccess(leaderboards);
		});
	}

	@Override
	public void showAll(@NonNull MRGSShowLeaderboardCallback callback) {

		MRGSLog.function();

		Preconditions.checkNotNull(callback, "MRGSShowLeaderboardCallback cannot be null.");

		if (isNotLoggedIn()) {

			// No single leaderboard is involved here, so every error reports an empty id.
			callback.onError("", AuthErrors.notLoggedIn());
			return;
		}

		final Activity currentActivity = MRGService.getInstance().getCurrentActivity();

		if (currentActivity == null) {

			callback.onError("", AuthErrors.activityNotAttached());
			return;
		}

		final LeaderboardsClient leaderboardsClient = Games.getLeaderboardsClient(currentActivity, signInAccount.get());

		final Task<Intent> task = leaderboardsClient.getAllLeaderboardsIntent();

		// The screen is started first and onSuccess follows. So onSuccess means the intent was
		// launched, not that the user has closed the screen.
		task.addOnSuccessListener(intent -> {

			currentActivity.startActivityForResult(intent, LEADERBOARD_REQUEST_CODE);

			callback.onSuccess();

		}).addOnFailureListener(e -> callback.onError("", AuthErrors.apiError("GoogleGamesLeaderBoards showAll error: " + e.getMessage())));
	}

	@Override
	public void show(@NonNull MRGSLeaderboard leaderboard, @NonNull MRGSShowLeaderboardCallback callback) {

		MRGSLog.function();

		show(leaderboard.getLeaderboardId(), callback);
	}

	/**
	 * Opens the screen for a single leaderboard. Every error reports the given id.
	 */
	@Override
	public void show(@NonNull String leaderboardId, @NonNull MRGSShowLeaderboardCallback callback) {

		MRGSLog.function();

		Preconditions.checkNotNull(callback, "leaderboardId cannot be null.");
		Preconditions.checkNotNull(callback, "MRGSShowLeaderboardCallback cannot be null.");

		if (isNotLoggedIn()) {

			callback.onError(leaderboardId, AuthErrors.notLoggedIn());
			return;
		}

		final Activity currentActivity = MRGService.getInstance().getCurrentActivity();

		if (currentActivity == null) {

			callback.onError(leaderboardId, AuthErrors.activityNotAttached());
			return;
		}

		final LeaderboardsClient leaderboardsClient = Games.getLeaderboardsClient(currentActivity, signInAccount.get());

		final Task<Intent> task = leaderboardsClient.getLeaderboardIntent(leaderboardId);

		task.addOnSuccessListener(intent -> {

			// Same launch-then-onSuccess order as showAll.
			currentActivity.startActivityForResult(intent, LEADERBOARD_REQUEST_CODE);

			callback.onSuccess();

		}).addOnFailureListener(e -> callback.onError(leaderboardId, AuthErrors.apiError("GoogleGamesLeaderBoards show error: " + e.getMessage())));
	}

	@Override
	public void submitScore(@NonNull MRGSLeaderboard leaderboard, long score, @NonNull MRGSSubmitScoreCallback callback) {

		MRGSLog.function();

		submitScore(leaderboard.getLeaderboardId(), score, callback);
	}

	@Override
	public void submitScore(@NonNull String leaderboardId, long score, @NonNull MRGSSubmitScoreCallback callback) {

		MRGSLog.function();

		Preconditions.checkNotNull(callback, "leaderboardId cannot be null.");
		Preconditions.checkNotNull(callback, "MRGSSubmitScoreCallback cannot be null.");

		if (isNotLoggedIn()) {

			callback.onError(leaderboardId, AuthErrors.notLoggedIn());
			return;
		}

		final Activity currentActivity = MRGService.getInstance().getCurrentActivity();

		if (currentActivity == null) {

			callback.onError(leaderboardId, AuthErrors.activityNotAttached());
			return;
		}

		// The task returned by submitScore is not observed. Success is reported as soon as the
		// request is issued, so the callback carries the given id and score, not a value confirmed
		// by the server.
		Games.getLeaderboardsClient(currentActivity, signInAccount.get()).submitScore(leaderboardId, score);

		callback.onSuccess(leaderboardId, score);
	}

	@Override
	public void getCurrentPlayerScore(@NonNull MRGSLeaderboard leaderboard, int timeSpan,
	                                  int collection, @NonNull MRGSGetScoreCallback callback) {

		MRGSLog.function();

		getCurrentPlayerScore(leaderboard.getLeaderboardId(), timeSpan, collection, callback);
	}

	@Override
	public void getCurrentPlayerScore(@NonNull String leaderboardId, int timeSpan,
	                                  int collection, @NonNull MRGSGetScoreCallback callback) {

		MRGSLog.function();

		Preconditions.checkNotNull(callback, "leaderboardId cannot be null.");
		Preconditions.checkNotNull(callback, "MRGSGetScoreCallback cannot be null.");

		if (isNotLoggedIn()) {

			callback.onError(leaderboardId, AuthErrors.notLoggedIn());
			return;
		}

		final Activity activity = MRGService.getInstance().getCurrentActivity();

		if (activity == null) {

			callback.onError(leaderboardId, AuthErrors.activityNotAttached());
			return;
		}

		// The current user is fetched before the query so the GoogleGamesScore can carry it. If
		// this lookup fails, its error is passed on with the leaderboard id and no score request
		// is made.
		authentication.getCurrentUser(new MRGSAuthentication.UserCallback() {

			@Override
			public void onSuccess(@NonNull MRGSUser user) {

				// activity was captured before the user lookup, so this uses that activity even if
				// another one has become current since then.
				final LeaderboardsClient leaderboardsClient = Games.getLeaderboardsClient(activity, signInAccount.get());

				final Task<AnnotatedData<LeaderboardScore>> task = leaderboardsClient.loadCurrentPlayerLeaderboardScore(leaderboardId, timeSpan, collection);

				task.addOnCompleteListener(completedTask -> {

					if (!completedTask.isSuccessful()) {

						// Default text, replaced by the task exception's message when that message
						// is present.
						String errorText = "getLeaderboardsClient, failed: Couldn't retrieve LeaderboardScore";

						// Reading the exception is wrapped so that any throwable raised there is
						// only logged, and the caller still gets onError with whatever text was
						// set.
						try {

							final Exception exception = completedTask.getException();

							if (exception != null && exception.getMessage() != null) {

								errorText = exception.getMessage();
								MRGSLog.error("MRGSGoogleGames getCurrentPlayerScore: " + exception);
							}

						} catch (Throwable throwable) {

							MRGSLog.error("MRGSGoogleGames getCurrentPlayerScore: " + throwable);
						}

						callback.onError(leaderboardId, AuthErrors.apiError(errorText));
						return;
					}

					final LeaderboardScore leaderboardScore = completedTask.getResult().get();

					if (leaderboardScore != null) {

						// This score is not taken from a buffer that this class releases, so it is
						// wrapped as is, without freezing.
						callback.onSuccess(new GoogleGamesScore(leaderboardId, leaderboardScore, user));

					} else {

						callback.onError(leaderboardId, AuthErrors.apiError("MRGSGoogleGames getCurrentPlayerScore, failed: LeaderboardScore is null"));
					}
				});
			}

			@Override
			public void onError(@NonNull MRGSError error) {

				callback.onError(leaderboardId, error);
			}
		});
	}

	@Override
	public void getTopScores(@NonNull MRGSLeaderboard leaderboard, int timeSpan, int collection,
	                         @IntRange(from = 1, to = 25) int maxResult, final boolean forceLoad, @NonNull MRGSGetScoreListCallback callback) {

		MRGSLog.function();

		getTopScores(leaderboard.getLeaderboardId(), timeSpan, collection, maxResult, forceLoad, callback);
	}

	/**
	 * Forwards every argument to loadTopScores unchanged; maxResult is annotated 1 to 25 but is
	 * not checked here. A non-empty result becomes the paging anchor for getMoreScores.
	 */
	@Override
	public void getTopScores(@NonNull String leaderboardId, int timeSpan, int collection,
	                         @IntRange(from = 1, to = 25) int maxResult, final boolean forceLoad, @NonNull MRGSGetScoreListCallback callback) {

		MRGSLog.function();

		Preconditions.checkNotNull(callback, "leaderboardId cannot be null.");
		Preconditions.checkNotNull(callback, "MRGSGetScoreListCallback cannot be null.");

		if (isNotLoggedIn()) {

			callback.onError(leaderboardId, AuthErrors.notLoggedIn());
			return;
		}

		final Activity activity = MRGService.getInstance().getCurrentActivity();

		if (activity == null) {

			callback.onError(leaderboardId, AuthErrors.activityNotAttached());
			return;
		}

		authentication.getCurrentUser(new MRGSAuthentication.UserCallback() {

			@Override
			public void onSuccess(@NonNull MRGSUser user) {

				final LeaderboardsClient leaderboardsClient = Games.getLeaderboardsClient(activity, signInAccount.get());

				final Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> task =
						leaderboardsClient.loadTopScores(leaderboardId, timeSpan, collection, maxResult, forceLoad);

				task.addOnCompleteListener(completedTask -> {

					if (!completedTask.isSuccessful()) {

						callback.onError(leaderboardId, AuthErrors.apiError("Couldn't download user's scores."));
						return;
					}

					final LeaderboardsClient.LeaderboardScores leaderboardScores = completedTask.getResult().get();

					if (leaderboardScores != null) {

						// getMRGSScores takes ownership of the buffer: it either releases it or
						// stores it in prevResult, so the buffer must not be released here.
						final List<MRGSScore> scoreList = getMRGSScores(leaderboardId, leaderboardScores.getScores(), user);

						callback.onSuccess(scoreList);

					} else {

						callback.onError(leaderboardId, AuthErrors.apiError("Couldn't download user's scores."));
					}
				});
			}

			@Override
			public void onError(@NonNull MRGSError error) {

				callback.onError(leaderboardId, error);
			}
		});
	}

	@Override
	public void getPlayerCenteredScores(@NonNull MRGSLeaderboard leaderboard, int timeSpan, int collection,
	                                    int maxResult, boolean forceLoad, @NonNull MRGSGetScoreListCallback callback) {

		MRGSLog.function();

		getPlayerCenteredScores(leaderboard.getLeaderboardId(), timeSpan, collection, maxResult, forceLoad, callback);
	}

	/**
	 * Same flow as getTopScores, but it loads the page around the player's own rank; here
	 * maxResult carries no range annotation.
	 */
	@Override
	public void getPlayerCenteredScores(@NonNull String leaderboardId, int timeSpan, int collection,
	                                    int maxResult, boolean forceLoad, @NonNull MRGSGetScoreListCallback callback) {

		MRGSLog.function();

		Preconditions.checkNotNull(callback, "leaderboardId cannot be null.");
		Preconditions.checkNotNull(callback, "MRGSGetScoreListCallback cannot be null.");

		if (isNotLoggedIn()) {

			callback.onError(leaderboardId, AuthErrors.notLoggedIn());
			return;
		}

		final Activity activity = MRGService.getInstance().getCurrentActivity();

		if (activity == null) {

			callback.onError(leaderboardId, AuthErrors.activityNotAttached());
			return;
		}

		authentication.getCurrentUser(new MRGSAuthentication.UserCallback() {

			@Override
			public void onSuccess(@NonNull MRGSUser user) {

				final LeaderboardsClient leaderboardsClient = Games.getLeaderboardsClient(activity, signInAccount.get());

				final Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> task =
						leaderboardsClient.loadPlayerCenteredScores(leaderboardId, timeSpan, collection, maxResult, forceLoad);

				task.addOnCompleteListener(completedTask -> {

					if (!completedTask.isSuccessful()) {

						callback.onError(leaderboardId, AuthErrors.apiError("Couldn't download user's scores."));
						return;
					}

					final LeaderboardsClient.LeaderboardScores leaderboardScores = completedTask.getResult().get();

					if (leaderboardScores != null) {

						// As in getTopScores, this result replaces or clears the anchor for this
						// id.
						final List<MRGSScore> scoreList = getMRGSScores(leaderboardId, leaderboardScores.getScores(), user);

						callback.onSuccess(scoreList);

					} else {

						callback.onError(leaderboardId, AuthErrors.apiError("Couldn't download user's scores."));
					}
				});
			}

			@Override
			public void onError(@NonNull MRGSError error) {

				callback.onError(leaderboardId, error);
			}
		});
	}

	/**
	 * Converts a score buffer to MRGSScore objects, all carrying the same user. It also maintains
	 * prevResult: an empty page clears the anchor, a non-empty one replaces it. A buffer is
	 * released once it is no longer the anchor, so its scores are frozen first.
	 */
	@NonNull
	private List<MRGSScore> getMRGSScores(@NonNull String leaderboardId, @NonNull LeaderboardScoreBuffer scores, @NonNull MRGSUser user) {

		final List<MRGSScore> scoreList = new ArrayList<>(scores.getCount());
		final LeaderboardScoreBuffer previous;

		// Example: a page of 0 scores removes the id from prevResult. A later getMoreScores then
		// returns an empty list without any request, until a new top or player-centered query
		// stores a buffer again.
		if (scores.getCount() == 0) {

			previous = prevResult.remove(leaderboardId);
			scores.release();

		} else {

			for (int i = 0; i < scores.getCount(); i++) {

				// Each score is frozen so its MRGSScore stays valid after this buffer is released,
				// which happens when a later page replaces it.
				scoreList.add(new GoogleGamesScore(leaderboardId, scores.get(i).freeze(), user));
			}

			// put returns the buffer it replaced, which is released below, while the new buffer
			// stays alive as the anchor.
			previous = prevResult.put(leaderboardId, scores);
		}

		// previous is null on the first result for an id, or when an empty page finds no anchor;
		// then there is nothing to release.
		if (previous != null) {

			previous.release();
		}

		return scoreList;
	}

	/**
	 * Pages from the stored buffer for this id; pageDirection and maxResult go to loadMoreScores
	 * unchanged.
	 */
	@Override
	public void getMoreScores(@NonNull String leaderboardId, @IntRange(from = 1, to = 25) int maxResult,
	                          final int pageDirection, @NonNull MRGSGetScoreListCallback callback) {

		MRGSLog.function();

		Preconditions.checkNotNull(callback, "leaderboardId cannot be null.");
		Preconditions.checkNotNull(callback, "MRGSGetScoreListCallback cannot be null.");

		if (isNotLoggedIn()) {

			callback.onError(leaderboardId, AuthErrors.notLoggedIn());
			return;
		}

		final Activity activity = MRGService.getInstance().getCurrentActivity();

		if (activity == null) {

			callback.onError(leaderboardId, AuthErrors.activityNotAttached());
			return;
		}

		authentication.getCurrentUser(new MRGSAuthentication.UserCallback() {

			@Override
			public void onSuccess(@NonNull MRGSUser user) {

				// Read inside the user callback, so the anchor used is the one present when the
				// user lookup completes.
				final LeaderboardScoreBuffer scoreBuffer = prevResult.get(leaderboardId);

				if (scoreBuffer == null) {

					// With no anchor there is nothing to page from, so an empty list is returned
					// as success rather than as an error.
					callback.onSuccess(Collections.<MRGSScore>emptyList());
					return;
				}

				final LeaderboardsClient leaderboardsClient = Games.getLeaderboardsClient(activity, signInAccount.get());

				final Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> task =
						leaderboardsClient.loadMoreScores(scoreBuffer, maxResult, pageDirection);

				task.addOnCompleteListener(completedTask -> {

					if (!completedTask.isSuccessful()) {

						callback.onError(leaderboardId, AuthErrors.apiError("Couldn't download user's scores."));
						return;
					}

					final LeaderboardsClient.LeaderboardScores leaderboardScores = completedTask.getResult().get();

					if (leaderboardScores != null) {

						// The new page replaces the anchor and the old one is released, so the
						// next getMoreScores continues from this page.
						final List<MRGSScore> scoreList = getMRGSScores(leaderboardId, leaderboardScores.getScores(), user);

						callback.onSuccess(scoreList);

					} else {

						callback.onError(leaderboardId, AuthErrors.apiError("Couldn't download user's scores."));
					}
				});
			}

			@Override
			public void onError(@NonNull MRGSError error) {

				callback.onError(leaderboardId, error);
			}
		});
	}

}
