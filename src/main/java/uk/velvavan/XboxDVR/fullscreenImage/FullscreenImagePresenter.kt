package uk.velvavan.XboxDVR.fullscreenImage

import android.widget.Toast
import app.api.ApiResponse
import app.api.ErrorResponse
import app.api.SuccessResponse
import io.reactivex.functions.Consumer
import uk.velvavan.XboxDVR.fullscreenImage.model.FullscreenImageViewModel
import uk.velvavan.XboxDVR.screenshots.model.Screenshot

class FullscreenImagePresenter(private val view: FullscreenImageView,
                               private val repository: FullscreenImageRepository,
                               private val viewModel: FullscreenImageViewModel,
                               private val gamertag: String) {

    companion object

    interface FullscreenImageView {
        fun showTitle(title: String)
        fun showError(message: String, duration: Int)
        fun logEvent(name: String)
        fun showThumbnail()
        fun showImage(imageUrl: String)
        fun loadAd()
        fun close()
        fun applyThemeColors()
        fun bindListeners()
    }

    /**
     * Both branches run when the screenshot and the achievement are both set, and each may write
     * the image; the later write is the one shown.
     */
    fun loadImage() {
        view.bindListeners()
        view.showThumbnail()
        view.loadAd()
        view.logEvent("Fullscreen Image")
        // With no screenshot, no image is shown and no refresh request is made.
        viewModel.screenshot?.let{
            view.showTitle(it.game)
            repository.refreshScreenshot(it, gamertag).subscribe(Consumer<ApiResponse<Screenshot>> { response ->
                if (response is SuccessResponse) {
                    // A missing source gives an empty image url instead of keeping the
                    // previous one.
                    view.showImage(response.data.source ?: "")
                } else if (response is ErrorResponse) {
                    // A response that is neither success nor error is ignored.
                    view.showError(response.error.message, Toast.LENGTH_SHORT)
                }
            })

        }
        // Only the first media asset is used; a null or empty list leaves the image as it
        // is.
        viewModel.achievement?.mediaAssets?.firstOrNull()?.let {
            view.showImage(it.url)
        }

    }

    fun applyThemeColors() {
        view.applyThemeColors()
    }

    fun close() {
        view.close()
    }

}
