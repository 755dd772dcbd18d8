/*
 * Holds three identical ordinal-indexed tables that give SAVE code 1 and SHARE code 2; EDIT is not
 * assigned here.
 */
package uk.velvavan.XboxDVR.screenshots;

import uk.velvavan.XboxDVR.common.model.ActionType;

public final class ScreenshotActionSwitchMap {
    /**
     * EDIT and any other unassigned ActionType read as 0, the array default.
     */
    public static final int[] actionMapA = new int[ActionType.values().length];
    public static final int[] actionMapB;
    public static final int[] actionMapC;

    static {
        actionMapA[ActionType.SAVE.ordinal()] = 1;
        actionMapA[ActionType.SHARE.ordinal()] = 2;
        actionMapB = new int[ActionType.values().length];
        actionMapB[ActionType.SAVE.ordinal()] = 1;
        actionMapB[ActionType.SHARE.ordinal()] = 2;
        actionMapC = new int[ActionType.values().length];
        actionMapC[ActionType.SAVE.ordinal()] = 1;
        actionMapC[ActionType.SHARE.ordinal()] = 2;
    }
}
