/*
 * Maps each ProgressState to a fixed int code, indexed by the constant's ordinal.
 */
package uk.velvavan.XboxDVR.achievements.views;

import app.api.achievements.model.ProgressState;

public final class AchievementStateSwitchMap {
    /**
     * The array is sized from values(), so any constant not assigned below reads as 0.
     */
    public static final int[] progressStateMap = new int[ProgressState.values().length];

    static {
        progressStateMap[ProgressState.ACHIEVED.ordinal()] = 1;
        progressStateMap[ProgressState.IN_PROGRESS.ordinal()] = 2;
        progressStateMap[ProgressState.NOT_STARTED.ordinal()] = 3;
    }
}
