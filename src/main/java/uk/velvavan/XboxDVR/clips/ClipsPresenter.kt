package uk.velvavan.XboxDVR.clips

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import app.api.ApiResponse
import app.api.ErrorResponse
import app.api.SuccessResponse
import uk.velvavan.XboxDVR.clips.repository.GameClipRepository
import uk.velvavan.XboxDVR.clips.model.GameClip
import uk.velvavan.XboxDVR.data.AppSchedulerProvider

/**
 * context is used only to build the repository. All callbacks go through view.
 */
class ClipsPresenter(private val view: ClipsView, context: ClipsPlayerActivity, private val gameClip: GameClip, private val gamertag: String) {

    private val repository: GameClipRepository = GameClipRepository(AppSchedulerProvider(), context)
    private var subscription: Disposable? = null

    interface ClipsView {
        fun logScreen(name: String)
        fun loadAd()
        fun playVideo(url: String?)
        fun showError(message: String)
    }

    /**
     * Logs the screen and requests the ad before the clip fetch starts.
     */
    fun start() {
        view.logScreen("GameClip Player")
        this.view.loadAd()

        // Playback only ever uses the source from the refreshed clip, never the one passed in. An
        // error shows its message instead.
        subscription = repository.refreshGameClip(gameClip, gamertag).subscribe(Consumer<ApiResponse<GameClip>> { apiResponse -> // update the video view to play the gameClip source
            when (apiResponse) {
                is SuccessResponse -> view.playVideo(apiResponse.data.source)
                is ErrorResponse -> view.showError(apiResponse.error.message)
            }
        })
    }

    /**
     * Cancels a clip refresh still in flight, so no player is built for a screen that is gone.
     */
    fun release() {
        subscription?.dispose()
    }
}
