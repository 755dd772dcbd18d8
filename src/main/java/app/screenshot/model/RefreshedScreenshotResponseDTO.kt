/*
 * Models a refresh result, pairing a success flag with an optional screenshot and error text.
 */
package app.screenshot.model

data class RefreshedScreenshotResponseDTO(
    val success: Boolean,
    val screenshot: ScreenshotDTO?,
    private val errors: String? ) {
    override fun toString(): String {
        return "RefreshedScreenshotResponseDTO(success=$success, screenshot=$screenshot, errors=$errors)"
    }
}
