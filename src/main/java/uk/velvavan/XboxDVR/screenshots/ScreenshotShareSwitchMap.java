/*
 * Maps ActionType to int codes by ordinal, with SHARE as 1, SAVE as 2 and every other constant 0.
 */
package uk.velvavan.XboxDVR.screenshots;

import uk.velvavan.XboxDVR.common.model.ActionType;

public final class ScreenshotShareSwitchMap {
    public static final int[] actionMap = new int[ActionType.values().length];

    static {
        actionMap[ActionType.SHARE.ordinal()] = 1;
        actionMap[ActionType.SAVE.ordinal()] = 2;
    }
}
