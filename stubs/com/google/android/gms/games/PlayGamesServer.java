package com.google.android.gms.games;

import android.graphics.Bitmap;
import android.net.Uri;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.leaderboard.Leaderboard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Play Games service of one game, in memory: the achievements and leaderboards
 * that the run defines, each player's achievement progress, each player's best score per
 * leaderboard and the players' images that the run gives. The run defines the game with the public
 * members and may post other players' scores; the stand-in clients read and change the rest.
 */
public final class PlayGamesServer {
    private static final Map<String, Achievement> achievements = new LinkedHashMap<>();
    private static final Map<String, Map<String, Achievement>> progress = new HashMap<>();
    private static final Map<String, Leaderboard> leaderboards = new LinkedHashMap<>();
    private static final Map<String, Map<String, Long>> scores = new HashMap<>();
    private static final Map<String, Bitmap> images = new HashMap<>();

    private PlayGamesServer() {
    }

    /**
     * Defines an achievement: standard when totalSteps is 0, else incremental; hidden or revealed.
     */
    public static synchronized void addAchievement(String id, String name, String description, int totalSteps, boolean hidden) {
        achievements.put(id, new Achievement(id, name, description,
                totalSteps > 0 ? Achievement.TYPE_INCREMENTAL : Achievement.TYPE_STANDARD,
                hidden ? Achievement.STATE_HIDDEN : Achievement.STATE_REVEALED, 0, totalSteps));
    }

    public static synchronized void addLeaderboard(String id, String name, int scoreOrder) {
        leaderboards.put(id, new Leaderboard(id, name, scoreOrder));
        scores.put(id, new LinkedHashMap<>());
    }

    /**
     * Keeps the player's better score (by the leaderboard's order); unknown leaderboards are ignored.
     */
    public static synchronized void submitScore(String leaderboardId, String playerId, long score) {
        Leaderboard leaderboard = leaderboards.get(leaderboardId);
        if (leaderboard == null) {
            return;
        }
        Long best = scores.get(leaderboardId).get(playerId);
        if (best == null || better(leaderboard, score, best)) {
            scores.get(leaderboardId).put(playerId, score);
        }
    }

    /**
     * Gives the player an icon and a hi-res image (either may be null); the player's image URIs name
     * them and ImageManager loads them.
     */
    public static synchronized void setPlayerImages(String playerId, Bitmap icon, Bitmap hiRes) {
        images.put(imageUri(playerId, "icon"), icon);
        images.put(imageUri(playerId, "hires"), hiRes);
    }

    /**
     * The image given for this URI, or null.
     */
    public static synchronized Bitmap image(Uri uri) {
        return images.get(uri.toString());
    }

    static synchronized Player player(String playerId, String displayName) {
        String icon = imageUri(playerId, "icon");
        String hiRes = imageUri(playerId, "hires");
        return new Player(playerId, displayName, images.get(icon) != null ? Uri.parse(icon) : null,
                images.get(hiRes) != null ? Uri.parse(hiRes) : null);
    }

    private static String imageUri(String playerId, String kind) {
        return "content://com.google.android.gms.games/images/" + Uri.encode(playerId) + "/" + kind;
    }

    static synchronized List<Achievement> achievements(String playerId) {
        List<Achievement> list = new ArrayList<>();
        for (String id : achievements.keySet()) {
            list.add(achievement(playerId, id));
        }
        return list;
    }

    static synchronized Achievement achievement(String playerId, String id) {
        Achievement own = progress.computeIfAbsent(playerId, key -> new HashMap<>()).get(id);
        return own != null ? own : achievements.get(id);
    }

    static synchronized void update(String playerId, Achievement achievement) {
        progress.computeIfAbsent(playerId, key -> new HashMap<>()).put(achievement.getAchievementId(), achievement);
    }

    static synchronized List<Leaderboard> leaderboards() {
        return new ArrayList<>(leaderboards.values());
    }

    /**
     * The leaderboard's player ids, best first (ties keep the order of first submission); null for
     * an unknown leaderboard.
     */
    static synchronized List<Map.Entry<String, Long>> ranking(String leaderboardId) {
        Leaderboard leaderboard = leaderboards.get(leaderboardId);
        if (leaderboard == null) {
            return null;
        }
        List<Map.Entry<String, Long>> ranking = new ArrayList<>(scores.get(leaderboardId).entrySet());
        ranking.sort((a, b) -> better(leaderboard, a.getValue(), b.getValue()) ? -1
                : better(leaderboard, b.getValue(), a.getValue()) ? 1 : 0);
        return ranking;
    }

    private static boolean better(Leaderboard leaderboard, long score, long than) {
        return leaderboard.getScoreOrder() == Leaderboard.SCORE_ORDER_SMALLER_IS_BETTER ? score < than : score > than;
    }
}
