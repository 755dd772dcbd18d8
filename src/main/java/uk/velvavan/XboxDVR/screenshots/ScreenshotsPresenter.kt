/*
 * Drives the screenshots screen. It loads a gamer's screenshots through the repository, keeps the
 * full list, a per-game filtered list and a sorted list of distinct game titles, and pushes each
 * change to the view. loadSubscription marks a load in flight and downloadSubscription a download
 * in flight. reload and downloadScreenshot refuse to start while the matching field is set, and
 * each field is cleared from its own callbacks. A download first re-fetches the screenshot, then
 * downloads the file with progress, and finally hands the file path to repository.processFile for
 * saving or sharing.
 */
package uk.velvavan.XboxDVR.screenshots

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import android.widget.Toast
import app.api.ApiResponse
import app.api.ErrorResponse
import app.api.ServiceError
import app.api.SuccessResponse
import app.api.progress.ProgressListener
import uk.velvavan.XboxDVR.common.model.ActionType
import uk.velvavan.XboxDVR.gamer.Gamer
import uk.velvavan.XboxDVR.screenshots.model.Screenshot
import uk.velvavan.XboxDVR.screenshots.model.ScreenshotDownloadInfo
import uk.velvavan.XboxDVR.screenshots.model.ScreenshotPage
import java.util.Calendar

class ScreenshotsPresenter(private val view: ScreenshotsView, private val repository: ScreenshotsRepository,
								private val gamer: Gamer, private val showGamertagPrefix: Boolean) {
	interface ScreenshotsView {
		fun showTitles(titles: List<String>)
		fun showMessage(message: String, duration: Int)
		fun setDownloadProgress(progress: Float)
		fun showShareDialog(screenshot: Screenshot)
		fun applyThemeColors()
		fun setLoading(refreshing: Boolean)
		fun showEmptyState()
		fun hideDownloadProgress()
		fun showDownloadProgress()
		fun bindRefresh()
		fun showOwnerPrefix(prefix: String)
		fun showShared(screenshot: Screenshot)
		fun showSaved(screenshot: Screenshot)
		fun copyLink(link: String)
		fun showScreenshots(screenshots: List<Screenshot>, gamertag: String)
		fun saveWithPermission(screenshot: Screenshot)
		fun bindListeners()
		fun showSaving(screenshot: Screenshot)
		fun showFilterTitle(title: String?)
		fun hideLoadingIndicator()
		fun showSharing(screenshot: Screenshot)
		fun hideEmptyState()
		fun hideList()
		fun showLoadingIndicator()
	}

	/**
	 * downloadFile emits the local path of the downloaded file, which the presenter passes to
	 * processFile together with the same download info.
	 */
	interface ScreenshotsRepository {
		fun processFile(filepath: String, downloadInfo: ScreenshotDownloadInfo)
		fun downloadFile(downloadInfo: ScreenshotDownloadInfo, progressListener: ProgressListener): Observable<ApiResponse<String>>
		fun fetchScreenshot(screenshot: Screenshot, gamertag: String): Observable<ApiResponse<Screenshot>>
		fun fetchScreenshots(gamertag: String): Observable<ApiResponse<ScreenshotPage>>
	}

	/**
	 * Set at construction, so until the first load, staleness counts from when the presenter was
	 * created.
	 */
	private var lastLoadTime = Calendar.getInstance().timeInMillis
	/**
	 * Non-null while a list load is in flight. reload checks it, and both stopLoading and the load
	 * callback clear it.
	 */
	private var loadSubscription: Disposable? = null
	private var downloadSubscription: Disposable? = null
	private var screenshots: MutableList<Screenshot> = mutableListOf()
	/**
	 * Holds the screenshots of the selected game. Its first entry supplies the filter title, and
	 * an empty list means no filter title.
	 */
	private var filteredScreenshots: MutableList<Screenshot> = mutableListOf()
	private var titles: MutableList<String> = mutableListOf()

	/**
	 * With loaded true, the kept list is shown again and refetched only when stale. With loaded
	 * false, the list is hidden behind the loading indicator and fetched.
	 */
	fun updateContent(loaded: Boolean) {
		view.bindListeners()
		view.bindRefresh()
		view.hideDownloadProgress()
		view.showFilterTitle(getFirstTitle())
		if (showGamertagPrefix) {
			// For example, the gamertag "Ace" gives the prefix "Ace's ".
			view.showOwnerPrefix(gamer.gamertag + "'s ")
		}
		if (loaded) {
			view.hideLoadingIndicator()
			view.showScreenshots(screenshots, gamer.gamertag)
			if (isStale()) {
				view.setLoading(true)
				this.reload()
			}
		} else {
			view.hideList()
			view.showLoadingIndicator()
			loadScreenshots()
		}
	}

	fun applyThemeColors() = view.applyThemeColors()

	fun reload() {
		// A load is already running, so only the refresh spinner is stopped, and the running load
		// will fill the list.
		if (loadSubscription != null) {
			view.setLoading(false)
			return
		}
		screenshots.clear()
		filteredScreenshots.clear()
		titles.clear()
		// Empties the list on screen, and because filteredScreenshots is now empty, the next line
		// clears the filter title.
		view.showScreenshots(listOf(), gamer.gamertag)
		view.showFilterTitle(getFirstTitle())
		view.hideEmptyState()
		loadScreenshots()
	}

	fun showTitles() = view.showTitles(titles.toList())

	fun applyFilter(newFilter: String) {
		//Filter screenshots based on currently selected filter
		filteredScreenshots = screenshots.filter {
			it.game == newFilter
		}.toMutableList()
		// When nothing matches, the full list is shown and getFirstTitle returns null, so
		// filtering by a game with no screenshots shows everything and clears the title.
		if (filteredScreenshots.size > 0) {
			view.showScreenshots(filteredScreenshots, gamer.gamertag)
		} else {
			view.showScreenshots(screenshots, gamer.gamertag)
		}
		view.showFilterTitle(getFirstTitle())
	}

	fun saveScreenshot(screenshot: Screenshot) = view.saveWithPermission(screenshot)

	fun showShareDialog(screenshot: Screenshot) = view.showShareDialog(screenshot)

	fun startDownload(infoContainer: ScreenshotDownloadInfo) = downloadScreenshot(infoContainer)

	fun shareLink(screenshot: Screenshot) {
		var gamertag = gamer.gamertag
		// For example, "Ace Pilot" becomes "Ace-Pilot" before it goes into the link path.
		if (gamertag.contains(" ")) {
			gamertag = gamer.gamertag.replace(" ", "-")
		}
		val link = "https://screenshots.example/gamer/$gamertag/screenshot/" + screenshot.sid + "/" + screenshot.scid
		view.copyLink(link)
	}

	fun shareScreenshot(screenshot: Screenshot) = downloadScreenshot(ScreenshotDownloadInfo(screenshot, ActionType.SHARE))

	fun stopLoading() {
		loadSubscription?.dispose()
		// Disposing stops the callback that would clear this field, so it must be cleared here, or
		// reload would never start a new load.
		loadSubscription = null
		filteredScreenshots.clear()
	}

	private fun getFirstTitle(): String? {
		if (filteredScreenshots.isNotEmpty()) {
			return filteredScreenshots.first().game
		}
		return null
	}

	private fun loadScreenshots() {
		// Taken when the request starts, so staleness counts from the request rather than from its
		// result.
		lastLoadTime = Calendar.getInstance().timeInMillis
		loadSubscription = repository.fetchScreenshots(gamer.gamertag)
				.subscribe(Consumer {
					view.hideLoadingIndicator()
					view.setLoading(false)

					when (it) {
						is SuccessResponse -> onScreenshotsLoaded(it.data)
						is ErrorResponse -> showLoadError(it.error)
					}

					// Cleared after either outcome so that a later reload can start a new request.
					loadSubscription = null
				})
	}

	private fun onScreenshotsLoaded(screenshotPage: ScreenshotPage) {
		screenshots.clear()
		titles.clear()

		screenshots.addAll(screenshotPage.screenshots)
		screenshots.let { addTitles(it) }

		if (screenshots.size == 0) {
			view.showEmptyState()
		} else {
			// Passes a copy, so later clears of screenshots do not change the list the view holds.
			view.showScreenshots(screenshots.toList(), gamer.gamertag)
		}
	}

	private fun addTitles(list: List<Screenshot>) {
		val newTitles = collectNewTitles(list)

		titles.addAll(newTitles)
		// For example, ["b", "C", "a"] becomes ["a", "b", "C"], where a case-sensitive sort would
		// give ["C", "a", "b"].
		titles = titles.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it }).toMutableList()
	}

	private fun collectNewTitles(list: List<Screenshot>): List<String> {
		val newTitles: MutableList<String> = mutableListOf()

		list.forEach { screenshot ->
			if (!titles.contains(screenshot.game) && !newTitles.contains(screenshot.game)) {
				newTitles.add(screenshot.game)
			}
		}

		return newTitles
	}

	private fun showLoadError(error: ServiceError) {
		view.showMessage(error.message, Toast.LENGTH_SHORT)
	}

	private fun downloadScreenshot(info: ScreenshotDownloadInfo) {
		// Only one download may run at a time: downloadSubscription holds the screenshot lookup, then
		// the file download, and is cleared when the lookup fails or the file download ends.
		if (downloadSubscription != null) {
			view.showMessage("Screenshot download already in progress...", Toast.LENGTH_SHORT)
			return
		}
		when (info.action) {
			ActionType.SHARE -> view.showSharing(info.screenshot)
			ActionType.SAVE -> view.showSaving(info.screenshot)
			else -> {}
		}

		view.showDownloadProgress()

		// The screenshot is fetched again first, and the download uses the fetched copy. The view
		// callbacks still receive the original info.screenshot.
		downloadSubscription = repository.fetchScreenshot(info.screenshot, gamer.gamertag)
				.subscribe(Consumer {
					when (it) {
						is SuccessResponse -> {
							val refreshedInfo = ScreenshotDownloadInfo(it.data, info.action)
							downloadSubscription = repository.downloadFile(refreshedInfo, object: ProgressListener {
								override fun update(bytesRead: Long, contentLength: Long, done: Boolean) {
									// Reports the fraction done; for example, 1024 of 4096 bytes
									// gives 0.25.
									view.setDownloadProgress(bytesRead.toFloat()/contentLength)
								}
							})
									.subscribe(Consumer {
										view.hideDownloadProgress()

										// The shared or saved state is shown before the download
										// result is checked, so it appears for a failed download
										// too.
										when (info.action) {
											ActionType.SHARE -> view.showShared(info.screenshot)
											ActionType.SAVE -> view.showSaved(info.screenshot)
											else -> {}
										}

										when (it) {
											is SuccessResponse -> {
												processFile(it.data, info)
											}
											is ErrorResponse -> showDownloadError(it.error)
										}

										downloadSubscription = null
									})
						}
						is ErrorResponse -> {
							view.hideDownloadProgress()

							when (info.action) {
								ActionType.SHARE -> view.showShared(info.screenshot)
								ActionType.SAVE -> view.showSaved(info.screenshot)
								else -> {}
							}

							view.showMessage(it.error.message, Toast.LENGTH_SHORT)
							downloadSubscription = null
						}
					}
				})
	}

	private fun processFile(filePath: String, info: ScreenshotDownloadInfo) {
		repository.processFile(filePath, info)
	}

	private fun showDownloadError(error: ServiceError) {
		view.showMessage(error.message, Toast.LENGTH_SHORT)
	}

	// Stale after 2700 seconds (45 minutes) since the last load
	private fun isStale(): Boolean {
		val currentTime = Calendar.getInstance().timeInMillis
		// Whole seconds come from integer division: 2,700,999 ms gives 2700 and is not stale,
		// while 2,701,000 ms gives 2701 and is stale.
		return (currentTime - lastLoadTime)/1000 > 2700
	}
}
