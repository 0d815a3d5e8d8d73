/*
 * Adapts one Google Play Games LeaderboardScore, together with its leaderboard id and the user it
 * belongs to, to the MRGSScore interface. Each value has a get-prefixed accessor and a bare one,
 * and both return the same data. Rank and score values are read from the wrapped object on every
 * call rather than copied.
 */
package games.my.mrgs.authentication.googlegames.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.google.android.gms.games.leaderboard.LeaderboardScore;

import games.my.mrgs.authentication.MRGSScore;
import games.my.mrgs.authentication.MRGSUser;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class GoogleGamesScore implements MRGSScore {

	private final String leaderBoardId;

	/**
	 * Kept as given. For list results getMRGSScores passes a frozen copy, so the score outlives
	 * the buffer it came from.
	 */
	private final LeaderboardScore score;

	private final MRGSUser player;

	GoogleGamesScore(@NonNull String leaderboardId, @NonNull LeaderboardScore score, @NonNull MRGSUser player) {

		leaderBoardId = leaderboardId;
		this.score = score;
		this.player = player;
	}

	@NonNull
	@Override
	public String getLeaderboardId() {

		return leaderBoardId;
	}

	@NonNull
	@Override
	public String leaderboardId() {

		return leaderBoardId;
	}

	@Override
	public long getRank() {

		return score.getRank();
	}

	@Override
	public long rank() {

		return score.getRank();
	}

	@NonNull
	@Override
	public String getDisplayRank() {

		return score.getDisplayRank();
	}

	@NonNull
	@Override
	public String displayRank() {

		return score.getDisplayRank();
	}

	@Override
	public long getRawScore() {

		return score.getRawScore();
	}

	@Override
	public long rawScore() {

		return score.getRawScore();
	}

	@NonNull
	@Override
	public String getDisplayScore() {

		return score.getDisplayScore();
	}

	@NonNull
	@Override
	public String displayScore() {

		return score.getDisplayScore();
	}

	@NonNull
	@Override
	public MRGSUser getPlayer() {

		return player;
	}

	@NonNull
	@Override
	public MRGSUser player() {

		return player;
	}

}
