/*
 * Pairs a game clip with the action to perform on it, with value equality so equal clip-and-action
 * pairs compare and hash alike.
 */
package uk.velvavan.XboxDVR.clips.model

import uk.velvavan.XboxDVR.common.model.ActionType

class GameClipDownload(
        val gameClip: GameClip,
        val action: ActionType
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GameClipDownload) return false

        if (gameClip != other.gameClip) return false
        if (action != other.action) return false

        return true
    }

    override fun hashCode(): Int {
        var result = gameClip.hashCode()
        // Uses the usual 31 multiplier, so pairs that are equal also hash equally.
        result = 31 * result + action.hashCode()
        return result
    }

    override fun toString(): String {
        return "GameClipDownloadInfoContainer(gameClip=$gameClip, action=$action)"
    }
}
