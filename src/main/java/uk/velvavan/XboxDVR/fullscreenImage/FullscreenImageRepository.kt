package uk.velvavan.XboxDVR.fullscreenImage

import a.a.i
import app.api.ApiResponse
import uk.velvavan.XboxDVR.clips.data.ScreenshotRepository
import uk.velvavan.XboxDVR.scheduler.SchedulerProvider
import uk.velvavan.XboxDVR.screenshots.model.Screenshot

class FullscreenImageRepository(scheduler: SchedulerProvider, context: FullscreenImageActivity) {

    /**
     * Built once per repository, sharing the given scheduler and activity context.
     */
    private val loader = ScreenshotRepository(scheduler, context)

    /**
     * Passes straight through to refreshScreenshot with the same arguments.
     */
    fun loadComments(screenshot: Screenshot, gamertag: String) : i<ApiResponse<Screenshot>> {
        return loader.refreshScreenshot(screenshot, gamertag)
    }
}
