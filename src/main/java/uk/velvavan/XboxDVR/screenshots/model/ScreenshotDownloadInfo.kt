/*
 * Pairs one screenshot with the action to perform on it, such as a download request.
 */
package uk.velvavan.XboxDVR.screenshots.model

import uk.velvavan.XboxDVR.common.model.ActionType

/**
 * Equality and hashing come from both the screenshot's fields and the action.
 */
data class ScreenshotDownloadInfo(val screenshot: Screenshot, val action: ActionType ) {

    override fun toString(): String {
        return "ScreenshotDownloadInfoContainer(screenshot=$screenshot, action=$action)"
    }
}
