package com.google.android.gms.games.achievement;

/**
 * Stand-in for Play Games' Achievement: one achievement as a player sees it (state and steps).
 */
public final class Achievement {
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;
    public static final int STATE_HIDDEN = 2;

    private final String id;
    private final String name;
    private final String description;
    private final int type;
    private final int state;
    private final int currentSteps;
    private final int totalSteps;

    public Achievement(String id, String name, String description, int type, int state, int currentSteps, int totalSteps) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.type = type;
        this.state = state;
        this.currentSteps = currentSteps;
        this.totalSteps = totalSteps;
    }

    /**
     * The same achievement in another state with other steps.
     */
    public Achievement with(int state, int currentSteps) {
        return new Achievement(id, name, description, type, state, currentSteps, totalSteps);
    }

    public String getAchievementId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getType() {
        return type;
    }

    public int getState() {
        return state;
    }

    public int getCurrentSteps() {
        return currentSteps;
    }

    public int getTotalSteps() {
        return totalSteps;
    }

    /**
     * A copy that outlives its buffer's release; the stand-in's achievement is one already.
     */
    public Achievement freeze() {
        return this;
    }
}
