/*
 * Game services of a network: achievements and leaderboards.
 */
package games.my.mrgs.authentication;

/**
 * Game services of a network: achievements and leaderboards. Either may be null where the network
 * is not set up.
 */
public interface MRGSGames {
    MRGSAchievements getAchievements();

    MRGSLeaderBoards getLeaderBoards();
}
