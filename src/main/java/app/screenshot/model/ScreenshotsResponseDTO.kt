/*
 * Wraps a success flag and an optional screenshot list; Serializable so it can be passed in a
 * Bundle.
 */
package app.screenshot.model

import java.io.Serializable

data class ScreenshotsResponseDTO(
    val success: Boolean,
    val screenshots: List<ScreenshotDTO>?
) : Serializable {
    override fun toString(): String {
        return "DBScreenshotsResponseDTO(success=$success, screenshots=$screenshots)"
    }
}
