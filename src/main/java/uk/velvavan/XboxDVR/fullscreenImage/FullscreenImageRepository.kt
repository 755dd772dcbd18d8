/*
 * Passes screenshot refresh requests to a ScreenshotRepository built from the given scheduler
 * provider and activity, and returns its observable of API responses to the caller unchanged.
 */
package uk.velvavan.XboxDVR.fullscreenImage

import io.reactivex.Observable
import app.api.ApiResponse
import uk.velvavan.XboxDVR.clips.repository.ScreenshotRepository
import uk.velvavan.XboxDVR.data.SchedulerProvider
import uk.velvavan.XboxDVR.screenshots.model.Screenshot

class FullscreenImageRepository(scheduler: SchedulerProvider, context: FullscreenImageActivity) {

    private val screenshotRepository = ScreenshotRepository(scheduler, context)

    fun refreshScreenshot(screenshot: Screenshot, gamertag: String) : Observable<ApiResponse<Screenshot>> {
        return screenshotRepository.refreshScreenshot(screenshot, gamertag)
    }
}
