/*
 * Builds three identical lookup tables, indexed by ActionType ordinal, that give SAVE code 1,
 * SHARE code 2 and EDIT code 3.
 */
package uk.velvavan.XboxDVR.clips;

import uk.velvavan.XboxDVR.common.model.ActionType;

public final class ClipActionSwitchMap {
    /**
     * Any other ActionType constant reads as 0 in every table, since int arrays start zeroed.
     */
    public static final int[] actionMapA = new int[ActionType.values().length];
    public static final int[] actionMapB;
    public static final int[] actionMapC;

    static {
        actionMapA[ActionType.SAVE.ordinal()] = 1;
        actionMapA[ActionType.SHARE.ordinal()] = 2;
        actionMapA[ActionType.EDIT.ordinal()] = 3;
        actionMapB = new int[ActionType.values().length];
        actionMapB[ActionType.SAVE.ordinal()] = 1;
        actionMapB[ActionType.SHARE.ordinal()] = 2;
        actionMapB[ActionType.EDIT.ordinal()] = 3;
        actionMapC = new int[ActionType.values().length];
        actionMapC[ActionType.SAVE.ordinal()] = 1;
        actionMapC[ActionType.SHARE.ordinal()] = 2;
        actionMapC[ActionType.EDIT.ordinal()] = 3;
    }
}
