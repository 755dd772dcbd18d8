/*
 * Drives a screen that lists a gamer's clips, filters them by game and acts on one clip at a time.
 * The view calls showClips first; that binds listeners and either shows the cached list or starts
 * a fetch through the repository. Two nullable subscriptions act as busy flags, one for the list
 * fetch and one for a clip download. Each is cleared inside its own result callback. Save, share
 * and edit first look up the clip's details, then download the file, then pass the path to the
 * editor or the repository.
 */
package uk.velvavan.XboxDVR.clips

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import android.widget.Toast
import app.api.ApiResponse
import app.api.ErrorResponse
import app.api.ServiceError
import app.api.SuccessResponse
import app.api.progress.ProgressListener
import uk.velvavan.XboxDVR.clips.model.GameClip
import uk.velvavan.XboxDVR.clips.model.GameClipDownload
import uk.velvavan.XboxDVR.clips.model.GameClipList
import uk.velvavan.XboxDVR.common.model.ActionType
import uk.velvavan.XboxDVR.gamer.Gamer
import java.util.Calendar

/**
 * showGamertag only controls whether the gamertag is shown as a possessive prefix on the title;
 * fetching always uses the gamertag.
 */
class ClipsListPresenter(private val view: ClipsView,
                         private val repository: ClipRepository,
                         private val gamer: Gamer,
                         private val showGamertag: Boolean) {

    companion object

    /**
     * The full list from the last successful fetch; it is cleared and refilled in place, never
     * reassigned.
     */
    private val clips: MutableList<GameClip> = mutableListOf()
    /**
     * Replaced wholesale by applyFilter; its first entry supplies the filter title shown in the
     * view.
     */
    private var filteredClips: MutableList<GameClip> = mutableListOf()
    /**
     * Kept sorted case-insensitively and without duplicates by addGameTitles.
     */
    private var gameTitles: MutableList<String> = mutableListOf()

    /**
     * Starts at construction time and is reset whenever a fetch begins; isRefreshNeeded measures
     * staleness from here.
     */
    private var lastRefreshMillis = Calendar.getInstance().timeInMillis
    /**
     * Non-null while a list fetch is pending; refreshClips uses it to refuse a second concurrent
     * fetch.
     */
    private var clipsSubscription: Disposable? = null
    /**
     * Non-null across both download stages, so only one clip can be saved, shared or edited at a
     * time.
     */
    private var downloadSubscription: Disposable? = null

    fun showClips(loaded: Boolean) {
        view.bindListeners()
        view.bindRefresh()
        view.hideDownloadProgress()
        view.showFilterTitle(getFirstGameTitle())

        if (showGamertag) {
            view.showTitlePrefix(gamer.gamertag + "'s ")
        }

        // loaded means clips already holds data. The list is shown at once, and a refresh runs
        // only when the last fetch started more than 2700 seconds ago.
        if (loaded) {
            view.hideLoadingIndicator()
            view.showClipList(clips)

            if (isRefreshNeeded()) {
                view.setLoading(true)
                refreshClips()
            }
        } else {
            view.hideClipList()
            view.showLoadingIndicator()

            fetchClips()
        }
    }

    fun applyThemeColors() {
        view.applyThemeColors()
    }

    fun refreshClips() {
        // A fetch is already running, so only the pull-to-refresh spinner is stopped; its result
        // will still arrive through fetchClips.
        if (clipsSubscription != null) {
            view.setLoading(false)
            return
        }

        // All three lists are emptied before fetching, so the screen shows an empty list and a
        // null filter title until the new data lands.
        clips.clear()
        filteredClips.clear()
        gameTitles.clear()

        view.showClipList(emptyList())
        view.showFilterTitle(getFirstGameTitle())
        view.hideEmptyState()
        fetchClips()
    }

    fun showGameTitles() {
        view.showGameTitles(gameTitles.toList())
    }

    fun applyFilter(newFilter: String) {
        // Matching is exact and case-sensitive on gameName. If no clip matches, for example an
        // unknown title, the full unfiltered list is shown instead.
        filteredClips = clips.filter {
            it.gameName == newFilter
        }.toMutableList()

        when (filteredClips.size > 0) {
            true -> view.showClipList(filteredClips)
            else -> view.showClipList(clips)
        }

        view.showFilterTitle(getFirstGameTitle())
    }

    fun saveClip(gameClip: GameClip) {
        val downloadInfo = GameClipDownload(gameClip, ActionType.SAVE)
        view.downloadWithPermission(downloadInfo)
    }

    fun playClip(gameClip: GameClip) = view.openClipPlayer(gameClip, gamer.gamertag)

    fun editClip(gameClip: GameClip) = downloadClip(GameClipDownload(gameClip, ActionType.EDIT))

    fun openShareDialog(gameClip: GameClip) = view.showShareDialog(gameClip)

    fun onClipAction(infoContainer: GameClipDownload) = downloadClip(infoContainer)

    fun copyClipLink(gameClip: GameClip) {
        // Spaces become hyphens, so "Some Gamer" is placed in the link as "Some-Gamer"; a gamertag
        // without spaces is used unchanged.
        val parsedGamertag = when (gamer.gamertag.contains(" ")) {
            true -> { gamer.gamertag.replace(" ", "-") }
            else -> { gamer.gamertag }
        }
        val shareLink = "https://videos.example/gamer/$parsedGamertag/video/${gameClip.videoId}/${gameClip.scid}"
        view.copyLink(shareLink)
    }

    fun shareClip(gameClip: GameClip) = downloadClip(GameClipDownload(gameClip, ActionType.SHARE))

    fun release() {
        // Only the list fetch is disposed here; the clips and titles lists are kept, so a later
        // showClips(true) can show them again.
        clipsSubscription?.dispose()
        clipsSubscription = null

        filteredClips.clear()
    }

    /**
     * Gives null when no filter has matched anything, which the view receives through
     * showFilterTitle.
     */
    private fun getFirstGameTitle() = when (filteredClips.isNotEmpty()) {
        true -> filteredClips.first().gameName
        else -> null
    }

    private fun fetchClips() {
        // The timestamp is taken when the fetch starts, not when it finishes, so a slow response
        // still counts from the request time.
        this.lastRefreshMillis = Calendar.getInstance().timeInMillis

        // Every emission hides the loading indicators before branching, so the spinner stops on
        // both success and error. Clearing clipsSubscription at the end lets the next refreshClips
        // start a new fetch.
        this.clipsSubscription = repository.fetchClipList(gamer.gamertag).subscribe {
            view.hideLoadingIndicator()
            view.setLoading(false)

            when (it) {
                is SuccessResponse -> onClipsLoaded(it.data)
                is ErrorResponse -> reportFetchError(it.error)
            }

            this@ClipsListPresenter.clipsSubscription = null
        }
    }

    // Titles not yet known, each listed once
    private fun collectGameTitles(gameClips: List<GameClip>): List<String> = gameClips
            .map { it.gameName }
            .filter { !this.gameTitles.contains(it) }
            .distinct()

    /**
     * The whole list is re-sorted and reassigned after each add; for example "zelda", "Forza" and
     * "apex" end up as "apex", "Forza", "zelda".
     */
    private fun addGameTitles(gameClips: List<GameClip>) {
        val games = collectGameTitles(gameClips)
        gameTitles.addAll(games)
        gameTitles = gameTitles.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it }).toMutableList()
    }

    private fun onClipsLoaded(response: GameClipList) {
        // The lists are cleared before they are filled, so each response replaces the previous
        // clips rather than adding to them.
        clips.clear()
        gameTitles.clear()

        clips.addAll(response.videos)
        addGameTitles(response.videos)

        // An empty response shows the empty-state view and leaves the list as it was; otherwise a
        // copy of clips is handed to the view.
        if (clips.size == 0) {
            view.showEmptyState()
        } else {
            view.showClipList(clips.toList())
        }
    }

    private fun reportFetchError(error: ServiceError) {
        view.showMessage(error.message, Toast.LENGTH_SHORT)
    }

    private fun downloadClip(infoContainer: GameClipDownload) {
        // Any second action while a lookup or transfer is pending is rejected with a message; the
        // first one is left untouched.
        if (this.downloadSubscription != null) {
            view.showMessage("GameClip download already in progress...", Toast.LENGTH_SHORT)
            return
        }

        when(infoContainer.action) {
            ActionType.SAVE -> view.showSaving(infoContainer.gameClip)
            ActionType.SHARE -> view.showSharing(infoContainer.gameClip)
            ActionType.EDIT -> view.showEditing(infoContainer.gameClip)
        }

        view.showDownloadProgress()

        // downloadSubscription holds the details lookup first, then the file transfer, so the busy
        // check above covers both.
        downloadSubscription = repository.fetchClipDetails(infoContainer.gameClip, gamer.gamertag).subscribe { clipResponse ->
            when (clipResponse) {
                is SuccessResponse -> {
                    // The refreshed clip from the details lookup replaces the original, so the
                    // transfer uses its newer source URL while the action stays the same.
                    val updated = GameClipDownload(clipResponse.data, infoContainer.action)
                    downloadSubscription = repository.downloadClipFile(updated, object : ProgressListener {
                        override fun update(bytesRead: Long, contentLength: Long, finished: Boolean) {
                            // Float division gives a fraction from 0 to 1, for example 512 of 2048
                            // bytes gives 0.25. A contentLength of zero yields NaN or Infinity
                            // rather than an exception.
                            val progress = bytesRead.toFloat() / contentLength
                            view.setDownloadProgress(progress)
                        }
                    }).subscribe {
                        view.hideDownloadProgress()
                        // The row leaves its saving, sharing or editing state whatever the result.
                        when (infoContainer.action) {
                            ActionType.SAVE -> view.showSaveDone(infoContainer.gameClip)
                            ActionType.SHARE -> view.showShareDone(infoContainer.gameClip)
                            ActionType.EDIT -> view.showEditDone(infoContainer.gameClip)
                        }

                        // The busy flag is cleared only after the file has been handed on or the
                        // error has been reported.
                        when (it) {
                            is SuccessResponse -> processFile(it.data, infoContainer)
                            is ErrorResponse -> reportError(it.error)
                        }

                        downloadSubscription = null
                    }
                }

                is ErrorResponse -> {
                    // A failed details lookup ends the action without downloading anything, with
                    // the same UI reset as a finished transfer.
                    view.hideDownloadProgress()
                    when (infoContainer.action) {
                        ActionType.SAVE -> view.showSaveDone(infoContainer.gameClip)
                        ActionType.SHARE -> view.showShareDone(infoContainer.gameClip)
                        ActionType.EDIT -> view.showEditDone(infoContainer.gameClip)
                    }
                    view.showMessage(clipResponse.error.message, Toast.LENGTH_SHORT)
                    downloadSubscription = null
                }
            }
        }
    }

    /**
     * Edit opens the in-app editor with the downloaded path; save and share leave the file
     * handling to the repository.
     */
    private fun processFile(filePath: String, infoContainer: GameClipDownload) = when (infoContainer.action) {
        ActionType.EDIT -> view.showClipEditor(filePath)
        else -> repository.processFile(filePath, infoContainer)
    }

    private fun reportError(error: ServiceError) = view.showMessage(error.message, Toast.LENGTH_SHORT)

    private fun isRefreshNeeded(): Boolean {
        val millis = Calendar.getInstance().timeInMillis
        // Whole seconds are counted by integer division, so 2700999 ms gives 2700 and no refresh;
        // a refresh needs at least 2701 full seconds.
        val diffSeconds = (millis - this.lastRefreshMillis) / 1000
        return diffSeconds > 2700
    }

    fun shareFile(filePath: String) = repository.shareFile(filePath)

    fun saveToGallery(filePath: String) = repository.saveToGallery(filePath)

    /**
     * Each method returning Observable is expected to deliver ApiResponse results; the presenter
     * handles only SuccessResponse and ErrorResponse.
     */
    interface ClipRepository {
        fun fetchClipList(gamertag: String): Observable<ApiResponse<GameClipList>>
        fun fetchClipDetails(gameClip: GameClip, gamertag: String): Observable<ApiResponse<GameClip>>
        fun downloadClipFile(infoContainer: GameClipDownload, listener: ProgressListener): Observable<ApiResponse<String>>
        fun processFile(filePath: String, infoContainer: GameClipDownload)
        fun shareFile(filePath: String)
        fun saveToGallery(filePath: String)
    }

    /**
     * Everything the presenter shows or asks the user for passes through this view; saveClip goes
     * through downloadWithPermission instead of downloading directly.
     */
    interface ClipsView {
        fun applyThemeColors()
        fun hideDownloadProgress()
        fun hideClipList()
        fun hideEmptyState()
        fun showSaving(gameClip: GameClip)
        fun showEditing(gameClip: GameClip)
        fun showSharing(gameClip: GameClip)
        fun showTitlePrefix(prefix: String)
        fun showLoadingIndicator()
        fun showMessage(message: String, duration: Int)
        fun showClipList(list: List<GameClip>)
        fun showShareDialog(gameClip: GameClip)
        fun downloadWithPermission(info: GameClipDownload)
        fun showEmptyState()
        fun hideLoadingIndicator()
        fun copyLink(link: String)
        fun openClipPlayer(gameClip: GameClip, gamertag: String)
        fun showDownloadProgress()
        fun showGameTitles(titles: List<String>)
        fun showSaveDone(gameClip: GameClip)
        fun showShareDone(gameClip: GameClip)
        fun showFilterTitle(gameName: String?)
        fun showEditDone(gameClip: GameClip)
        fun showClipEditor(filePath: String)
        fun bindRefresh()
        fun bindListeners()
        fun setDownloadProgress(progress: Float)
        fun setLoading(loading: Boolean)
    }
}
