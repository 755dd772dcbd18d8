/*
 * Wraps the screenshot service for the UI by running each request on the io scheduler, delivering
 * results on the main thread and converting service DTOs into the app's Screenshot and
 * ScreenshotPage models. Fetch and refresh map a success into the app model and rebuild an error
 * with the same error value. Download writes into one fixed file in the app's cache directory and
 * passes progress to the given listener.
 */
package uk.velvavan.XboxDVR.clips.repository

import android.content.Context
import app.api.ApiResponse
import app.api.ErrorResponse
import app.api.SuccessResponse
import app.api.progress.ProgressListener
import app.screenshot.api.ScreenshotRepository as ScreenshotsService
import app.screenshot.model.ScreenshotDTO
import app.screenshot.model.ScreenshotsResponseDTO
import io.reactivex.Observable
import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import uk.velvavan.XboxDVR.data.SchedulerProvider
import uk.velvavan.XboxDVR.screenshots.model.Screenshot
import uk.velvavan.XboxDVR.screenshots.model.ScreenshotPage

class ScreenshotRepository(
    private val scheduler: SchedulerProvider,
    private val context: Context
) {

    /**
     * One shared name means each download replaces the previous file, so a caller must finish with
     * one file before starting the next download.
     */
    private val screenshotFileName = "tmp_screenshot.png"

    /**
     * Because observeOn comes before map, the conversion to app models runs on the main thread
     * while the subscription happens on io.
     */
    fun fetchScreenshots(gamertag: String): Observable<ApiResponse<ScreenshotPage>> =
        ScreenshotsService
            .getScreenshotsForGamertag(gamertag)
            .observeOn(scheduler.mainThread())
            .subscribeOn(scheduler.io())
            .map { result ->
                when (result) {
                    is SuccessResponse -> SuccessResponse(toScreenshotPage(result.data))
                    is ErrorResponse -> ErrorResponse(result.error)
                }
            }

    fun refreshScreenshot(
        screenshot: Screenshot,
        gamertag: String
    ): Observable<ApiResponse<Screenshot>> =
        ScreenshotsService
            .getRefreshedScreenshot(gamertag, screenshot.sid, screenshot.scid)
            .observeOn(scheduler.mainThread())
            .subscribeOn(scheduler.io())
            .map { result ->
                when (result) {
                    is SuccessResponse -> SuccessResponse(toScreenshot(result.data))
                    is ErrorResponse -> ErrorResponse(result.error)
                }
            }

    /**
     * The old file is deleted when this method is called, not when the Observable is subscribed.
     */
    fun downloadScreenshot(url: String, listener: ProgressListener): Observable<ApiResponse<String>> {
        // The screenshot is always downloaded into the same cache file
        val file = File(context.cacheDir, screenshotFileName)
        if (file.exists()) {
            file.delete()
        }
        return ScreenshotsService
            .getScreenshotWithURL(url, file, listener)
            .observeOn(scheduler.mainThread())
            .subscribeOn(scheduler.io())
    }

    /**
     * hasMore is always false, so a page never signals that more screenshots follow.
     */
    private fun toScreenshotPage(dto: ScreenshotsResponseDTO): ScreenshotPage =
        ScreenshotPage(hasMore = false, screenshots = toScreenshots(dto.screenshots))

    /**
     * A missing list from the service yields an empty list rather than null.
     */
    private fun toScreenshots(list: List<ScreenshotDTO>?): List<Screenshot> =
        list?.map { toScreenshot(it) }?.toList() ?: emptyList()

    /**
     * Nullable string fields from the service become empty strings via orEmpty; created_at stays
     * null when absent or when it fails to parse.
     */
    private fun toScreenshot(dto: ScreenshotDTO): Screenshot =
        Screenshot(
            id = dto.id,
            sid = dto.sid.orEmpty(),
            scid = dto.scid.orEmpty(),
            xuid = dto.xuid.orEmpty(),
            small_image_url = dto.small_image_url.orEmpty(),
            big_image_url = dto.big_image_url.orEmpty(),
            source = dto.source,
            name = dto.name,
            auto_generated = dto.auto_generated,
            game = dto.game.orEmpty(),
            game_id = dto.game_id,
            file_size = dto.file_size,
            created_at = dto.created_at?.parseDate(),
            views = dto.views,
            user_deleted = dto.user_deleted
        )

    /**
     * A new SimpleDateFormat is made per call; the pattern has no time zone, so the default zone
     * applies, and any text after the milliseconds is ignored, while a value missing the
     * milliseconds part throws ParseException and yields null.
     */
    private fun String.parseDate(): Date? {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault())
        return try {
            format.parse(this)
        } catch (e: ParseException) {
            e.printStackTrace()
            null
        }
    }
}
