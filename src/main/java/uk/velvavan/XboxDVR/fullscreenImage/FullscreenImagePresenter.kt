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
        fun showImage(imageUrl: String)
        fun showError(message: String, duration: Int)
        fun setTitle2(title: String)
        fun hideDescription()
        fun setDescription(description: String)
        fun showToolbar()
        fun hideToolbar()
        fun showLoading()
        fun hideLoading()
    }

    /**
     * Both branches run when the screenshot and the achievement are both set, and each may write
     * the description; the later write is the one shown.
     */
    fun loadImage() {
        view.hideLoading()
        view.hideDescription()
        view.showToolbar()
        view.setTitle2("Fullscreen Image")
        // With no screenshot, no image is shown and no comments request is made.
        viewModel.screenshot?.let{
            view.showImage(it.game)
            repository.loadComments(it, gamertag).subscribe(Consumer<ApiResponse<Screenshot>> { response ->
                if (response is SuccessResponse) {
                    // A missing source clears the description to empty instead of keeping the
                    // previous text.
                    val desc = response.data.source ?: ""
                    view.setDescription(desc)
                } else if (response is ErrorResponse) {
                    // A response that is neither success nor error is ignored.
                    view.showError(response.error.message, Toast.LENGTH_SHORT)
                }
            })

        }
        // Only the first media asset is used; a null or empty list leaves the description as it
        // is.
        viewModel.achievement?.mediaAssets?.firstOrNull()?.let {
            view.setDescription(it.url)
        }

    }

    fun onPause() {
        view.showLoading()
    }

    fun onResume() {
        view.hideToolbar()
    }

}
