package uk.velvavan.XboxDVR.gamesList

import a.a.i
import a.a.b.b_2
import a.a.d.d_2
import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import app.api.a_2
import app.api.e_2
import java.io.Serializable
import java.util.Calendar
import uk.velvavan.XboxDVR.R
import uk.velvavan.XboxDVR.gamer.Gamer
import uk.velvavan.XboxDVR.gamesList.api.GamesListResponse
import uk.velvavan.XboxDVR.gamesList.model.Game
import uk.velvavan.XboxDVR.gamesList.model.completionPercentage

class GamesListPresenter(private val view: GamesListView,
		private val repository: GamesListRepository,
		private val gamer: Gamer, private val context: Context) {
	/**
	 * Non-null while a request is in flight. loadMore checks this so that page loads don't
	 * overlap.
	 */
	private var subscription: b_2? = null
	private var games: MutableList<Game> = mutableListOf()
	/**
	 * Restored state carries no timestamp, so staleness is counted from when this presenter was
	 * created until the first fetch completes.
	 */
	private var lastRefreshMillis: Long = Calendar.getInstance().timeInMillis
	private var continuationToken: String? = null
	private val sortOptions = listOf(context.getString(R.string.recently_earned),
			context.getString(R.string.alphabetical), context.getString(R.string.completion_ascending),
			context.getString(R.string.completion_descending))
	private var sortOrder: String? = null

	fun loadState(state: GamesListState?) {
		view.hideEmpty()
		view.hideError()
		view.hideMessage()
		// An empty or missing saved list is treated as no state and triggers a full fetch.
		if (parseGames(state)) {
			view.showLoading()
			view.showGames(games)
			if (isStale()) {
				view.setLoading(true)
				refresh()
			}
		} else {
			view.showError()
			fetchGames()
		}
	}

	fun stopRefreshing() {
		view.hideLoadMore()
	}

	fun refresh() {
		fetchGames()
	}

	private fun fetchGames() {
		val gamesSubscriber = d_2<e.a.a.a.d_2<GamesListResponse>> { response ->
			view.showLoading()
			view.setLoading(false)
			lastRefreshMillis = Calendar.getInstance().timeInMillis
			when (response) {
				is e_2 -> replaceGames(response.data)
				is a_2 -> showServiceError(response.error)
			}
			subscription = null
		}

		subscription = repository.getGames(gamer.xuid).a(gamesSubscriber)
	}

	fun loadMore(index: Int) {
		// Fetch the next page once the list is scrolled to within ten items of its end
		if (index >= games.size - 10 && subscription == null) {
			// A null token means the last page was reached, so no further request is made. With
			// fewer than ten games, any index passes the check above.
			continuationToken?.let {token ->
				view.setLoading(true)
				val loadSubscriber = d_2<e.a.a.a.d_2<GamesListResponse>> { response ->
					view.setLoading(false)
					lastRefreshMillis = Calendar.getInstance().timeInMillis
					when (response) {
						is e_2 -> appendGames(response.data)
						is a_2 -> showAppendError(response.error)
					}
					subscription = null
				}
				subscription = repository.getGamesPage(gamer.xuid, token).a(loadSubscriber)
			}
		}
	}

	fun sortBy(order: String?) {
		sortOrder = order
		applySort()
	}

	private fun applySort() {
		// Orders are matched against the same localized strings that showSortOptions offers. A
		// null or unknown order shows fetch order. Sorting returns copies, so games itself keeps
		// server order for appending.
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
		// A null token from the server ends paging.
		continuationToken = response.continuationToken
		if (games.isEmpty()) {
			view.showEmpty()
		} else {
			view.showGames(games)
		}
	}

	private fun appendGames(response: GamesListResponse) {
		games.addAll(response.titles)
		continuationToken = response.continuationToken
		view.appendGames(response.titles)
	}

	private fun showServiceError(error: e.a.a.a.b_2) {
		view.showMessage(error.message, 0)
	}

	private fun showAppendError(error: e.a.a.a.b_2) {
		view.showMessage(error.message, 0)
	}

	data class GamesListState(val gamesListJson: String?) : Serializable {
		override fun toString(): String {
			return "State(gamesListJSON=$gamesListJson)"
		}
	}

	private fun parseGames(state: GamesListState?): Boolean {
		val type = object : TypeToken<List<Game>>() {}.type
		// Gson returns null for a null string, so missing state yields false rather than an
		// exception.
		val list = Gson().fromJson<Any>(state?.gamesListJson, type) as? List<Game>
		if (list != null && list.isNotEmpty()) {
			games = list.toMutableList()
			return true
		}
		return false
	}

	// Data older than 30 minutes is refreshed
	private fun isStale(): Boolean {
		// Whole seconds, so data 1801 seconds old is stale and data 1800.9 seconds old is not.
		return ((Calendar.getInstance().timeInMillis - lastRefreshMillis) / 1000) > (60 * 30)
	}

	interface GamesListView {
		fun showLoading()
		fun hideEmpty()
		fun showEmpty()
		fun hideError()
		fun showError()
		fun setLoading(loading: Boolean)
		fun showGames(games: List<Game>)
		fun appendGames(newGames: List<Game>)
		fun hideLoadMore()
		fun showSortOptions(options: List<String>)
		fun openGame(game: Game, gamer: Gamer)
		fun showMessage(message: String, duration: Int)
		fun hideMessage()
	}

	interface GamesListRepository {
		fun getGames(xuid: String): i<e.a.a.a.d_2<GamesListResponse>>
		fun getGamesPage(xuid: String, continuationToken: String): i<e.a.a.a.d_2<GamesListResponse>>
	}
}
