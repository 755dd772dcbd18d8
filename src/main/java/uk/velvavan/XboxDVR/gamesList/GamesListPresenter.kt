/*
 * Drives a games list screen for one gamer: it restores a saved list or fetches one, refreshes it
 * when it is older than thirty minutes, appends further pages by continuation token as the user
 * scrolls, and re-sorts what is shown. The `games` list stays in the order the server returned it,
 * and sorting only passes sorted copies to the view. The `subscription` field is non-null while a
 * request is in flight, and `loadMore` will not start a page while it is set.
 */
package uk.velvavan.XboxDVR.gamesList

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import android.content.Context
import android.widget.Toast
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import app.api.ApiResponse
import app.api.ErrorResponse
import app.api.ServiceError
import app.api.SuccessResponse
import java.io.Serializable
import java.util.Calendar
import uk.velvavan.XboxDVR.R
import uk.velvavan.XboxDVR.gamer.Gamer
import uk.velvavan.XboxDVR.gamesList.data.GamesListResponse
import uk.velvavan.XboxDVR.gamesList.model.Game
import uk.velvavan.XboxDVR.gamesList.model.completionPercentage

class GamesListPresenter(private val view: GamesListView,
		private val repository: GamesListRepository,
		private val gamer: Gamer, private val context: Context) {
	private var subscription: Disposable? = null
	private var games: MutableList<Game> = mutableListOf()
	/**
	 * Set at construction, so a list restored immediately afterwards counts as fresh until thirty
	 * minutes after the presenter was created.
	 */
	private var lastRefreshMillis: Long = Calendar.getInstance().timeInMillis
	/**
	 * A null token means there is no further page, and `loadMore` then does nothing.
	 */
	private var continuationToken: String? = null
	private val sortOptions = listOf(context.getString(R.string.recently_earned),
			context.getString(R.string.alphabetical), context.getString(R.string.completion_ascending),
			context.getString(R.string.completion_descending))
	/**
	 * Null, or any string other than the four options, falls through to showing `games` unsorted.
	 */
	private var sortOrder: String? = null

	fun loadState(state: GamesListState?) {
		view.bindRefresh()
		view.bindListeners()
		view.hideList()
		// True only when the saved JSON holds a non-empty list; otherwise a full fetch runs behind
		// the loading indicator.
		if (parseGames(state)) {
			view.hideLoadingIndicator()
			view.showGames(games)
			if (isStale()) {
				view.setLoading(true)
				refresh()
			}
		} else {
			view.showLoadingIndicator()
			fetchGames()
		}
	}

	fun saveState(): Serializable {
		// Only the unsorted games are saved; the sort order and continuation token are not part of
		// the state.
		return GamesListState(Gson().toJson(games))
	}

	fun applyThemeColors() {
		view.applyThemeColors()
	}

	fun refresh() {
		fetchGames()
	}

	private fun fetchGames() {
		val gamesSubscriber = Consumer<ApiResponse<GamesListResponse>> { response ->
			view.hideLoadingIndicator()
			view.setLoading(false)
			lastRefreshMillis = Calendar.getInstance().timeInMillis
			when (response) {
				is SuccessResponse -> replaceGames(response.data)
				is ErrorResponse -> showServiceError(response.error)
			}
			// Clearing this once the response is handled is what allows `loadMore` to request the
			// next page.
			subscription = null
		}

		subscription = repository.getGames(gamer.xuid).subscribe(gamesSubscriber)
	}

	fun loadMore(index: Int) {
		// Fetch the next page once the list is scrolled to within ten items of its end
		if (index >= games.size - 10 && subscription == null) {
			continuationToken?.let {token ->
				view.setLoading(true)
				val loadSubscriber = Consumer<ApiResponse<GamesListResponse>> { response ->
					view.setLoading(false)
					lastRefreshMillis = Calendar.getInstance().timeInMillis
					when (response) {
						is SuccessResponse -> appendGames(response.data)
						is ErrorResponse -> showAppendError(response.error)
					}
					subscription = null
				}
				subscription = repository.getGamesPage(gamer.xuid, token).subscribe(loadSubscriber)
			}
		}
	}

	fun sortBy(order: String?) {
		sortOrder = order
		applySort()
	}

	private fun applySort() {
		// The order is matched against the localized option strings read at call time, so it must
		// be one of the values offered by `showSortOptions`.
		when (sortOrder) {
			context.getString(R.string.alphabetical) -> {
				view.showGames(games.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name }))
			}
			context.getString(R.string.recently_earned) -> {
				view.showGames(games.sortedByDescending { it.lastUnlock })
			}
			context.getString(R.string.completion_ascending) -> {
				view.showGames(games.sortedBy { it.completionPercentage() })
			}
			context.getString(R.string.completion_descending) -> {
				view.showGames(games.sortedByDescending { it.completionPercentage() })
			}
			else -> view.showGames(games)
		}
	}

	fun showSortOptions() {
		view.showSortOptions(sortOptions)
	}

	fun openGame(game: Game) {
		view.openGame(game, gamer)
	}

	private fun replaceGames(response: GamesListResponse) {
		games.clear()
		games.addAll(response.titles)
		continuationToken = response.continuationToken
		if (games.isEmpty()) {
			view.showEmpty()
		} else {
			// Shown in the sort order chosen before the fetch
			applySort()
		}
	}

	private fun appendGames(response: GamesListResponse) {
		games.addAll(response.titles)
		continuationToken = response.continuationToken
		// Only the new page goes to the view, unsorted, even if a sort order is active.
		view.appendGames(response.titles)
	}

	private fun showServiceError(error: ServiceError) {
		view.showMessage(error.message, Toast.LENGTH_SHORT)
	}

	private fun showAppendError(error: ServiceError) {
		view.showMessage(error.message, Toast.LENGTH_SHORT)
	}

	data class GamesListState(val gamesListJson: String?) : Serializable {
		override fun toString(): String {
			return "State(gamesListJSON=$gamesListJson)"
		}
	}

	private fun parseGames(state: GamesListState?): Boolean {
		val type = object : TypeToken<List<Game>>() {}.type
		// A null or missing JSON string yields null here, and the safe cast turns any non-list
		// result into null as well.
		val list = Gson().fromJson<Any>(state?.gamesListJson, type) as? List<Game>
		if (list != null && list.isNotEmpty()) {
			// A mutable copy is made because `replaceGames` and `appendGames` modify this list in
			// place.
			games = list.toMutableList()
			return true
		}
		return false
	}

	// Data older than 30 minutes is refreshed
	private fun isStale(): Boolean {
		// Elapsed time is compared in whole seconds: 31 minutes gives 1860 > 1800 and counts as
		// stale, while exactly 30 minutes does not.
		return ((Calendar.getInstance().timeInMillis - lastRefreshMillis) / 1000) > (60 * 30)
	}

	/**
	 * Screen operations that the presenter calls; it never touches Android views directly.
	 */
	interface GamesListView {
		fun hideLoadingIndicator()
		fun bindRefresh()
		fun showEmpty()
		fun bindListeners()
		fun showLoadingIndicator()
		fun setLoading(loading: Boolean)
		fun showGames(games: List<Game>)
		fun appendGames(newGames: List<Game>)
		fun applyThemeColors()
		fun showSortOptions(options: List<String>)
		fun openGame(game: Game, gamer: Gamer)
		fun showMessage(message: String, duration: Int)
		fun hideList()
	}

	/**
	 * Both calls return streams that `fetchGames` and `loadMore` subscribe to without supplying an
	 * error handler.
	 */
	interface GamesListRepository {
		fun getGames(xuid: String): Observable<ApiResponse<GamesListResponse>>
		fun getGamesPage(xuid: String, continuationToken: String): Observable<ApiResponse<GamesListResponse>>
	}
}
