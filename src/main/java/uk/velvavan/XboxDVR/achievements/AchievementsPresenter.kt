/*
 * Drives the achievements screen for one gamer and one game: start prepares the view and triggers
 * a load, and the repository's observable then delivers either a success or an error. A success is
 * copied into the presenter's list and shown through the current sort; an error becomes a short
 * toast message. The achievements list and sortOption are the shared state, and both setSortOption
 * and a finished load render through applySort, so a sort chosen before the data arrives is
 * applied once it does. refresh reloads without resetting the view.
 */
package uk.velvavan.XboxDVR.achievements

import io.reactivex.Observable
import android.content.Context
import android.widget.Toast
import app.api.ApiResponse
import app.api.ErrorResponse
import app.api.ServiceError
import app.api.SuccessResponse
import app.api.achievements.model.completionPercentage
import io.reactivex.functions.Consumer
import uk.velvavan.XboxDVR.R
import uk.velvavan.XboxDVR.achievements.data.AchievementsResponse
import uk.velvavan.XboxDVR.achievements.model.Achievement
import uk.velvavan.XboxDVR.gamer.Gamer
import uk.velvavan.XboxDVR.gamesList.model.Game

class AchievementsPresenter(
        private val view: View,
        private val repository: Repository,
        private val gamer: Gamer,
        private val game: Game,
        private val context: Context) {

    /**
     * Kept between loads and sort changes; applySort only shows sorted copies, so this list stays
     * in the order the response gave.
     */
    private var achievements: MutableList<Achievement> = mutableListOf()
    /**
     * Null until the user picks an option; null or any text that matches no option falls to the
     * else branch and shows the list unsorted.
     */
    private var sortOption: String? = null
    /**
     * Sort options are matched by their localized text, so the menu and the matching in applySort
     * must use the same string resources.
     */
    private val sortOptions = listOf(
            context.getString(R.string.recently_earned),
            context.getString(R.string.alphabetical),
            context.getString(R.string.completion_ascending),
            context.getString(R.string.completion_descending)
    )

    interface Repository {
        fun getAchievements(titleId: Int, xuid: String): Observable<ApiResponse<AchievementsResponse>>
    }

    interface View {
        fun hideListAndBindClose()
        fun setSortOptions(sortOptions: List<String>)
        fun showMessage(message: String, duration: Int)
        fun openAchievementDetail(achievement: Achievement, gamertag: String)
        fun setLoading(loading: Boolean)
        fun applyThemeColors()
        fun showAchievementList(achievements: List<Achievement>)
        fun bindRefresh()
        fun bindListeners()
        fun showLoadingIndicator()
        fun hideLoadingIndicator()
        fun showEmptyState()
        fun closeScreen()
    }

    /**
     * Besides resetting the screen, this starts a load through loadAchievements.
     */
    fun start() {
        view.applyThemeColors()
        view.hideListAndBindClose()
        view.bindListeners()
        view.bindRefresh()
        view.showLoadingIndicator()
        loadAchievements()
    }

    fun setSortOption(sortOption: String?) {
        this.sortOption = sortOption
        // Renders at once, even before a load has finished, in which case an empty list is shown.
        applySort()
    }

    fun openAchievement(achievement: Achievement) {
        view.openAchievementDetail(achievement, gamer.gamertag)
    }

    private fun showAchievements(achievementsResponse: AchievementsResponse) {

        // Cleared and refilled in place, so each load or refresh drops the previous results.
        this.achievements.clear()
        this.achievements.addAll(achievementsResponse.achievements)

        // An empty result shows the empty state instead of the list and skips sorting.
        if (this.achievements.isEmpty()) {
            view.showEmptyState()
        } else {
            // Shown in the sort order chosen before the load
            applySort()
        }
    }

    private fun showError(error: ServiceError) {
        view.showMessage(error.message, Toast.LENGTH_SHORT)
    }

    fun refresh() {
        // Unlike start, only setLoading is used here; both it and the indicator are switched off
        // when the response arrives.
        view.setLoading(true)
        loadAchievements()
    }


    fun showSortOptions() {
        view.setSortOptions(sortOptions)
    }

    fun closeScreen() {
        view.closeScreen()
    }

    private fun loadAchievements() {
        // loads the achievements of the game and hands the result to the view
        repository.getAchievements(game.titleId, gamer.xuid)
                .subscribe(Consumer<ApiResponse<AchievementsResponse>> { response ->
                    view.hideLoadingIndicator()
                    view.setLoading(false)
                    // Loading is switched off before either branch runs, so a success and an error
                    // both end the loading state.
                    when (response) {
                        is SuccessResponse -> showAchievements(response.data)
                        is ErrorResponse -> showError(response.error)
                    }
                })
    }

    private fun applySort() {
        when (sortOption) {
            // Case-insensitive, so "apex" sorts before "Zenith" even though 'Z' comes before 'a'
            // in plain string order.
            context.getString(R.string.alphabetical) ->
                view.showAchievementList(
                        achievements.sortedWith(
                                Comparator { achievement1, achievement2 ->
                                    String.CASE_INSENSITIVE_ORDER.compare(achievement1.name, achievement2.name)
                                }
                        )
                )
            // Newest timeUnlocked first; sortedWith is stable, so ties keep the response order.
            context.getString(R.string.recently_earned) ->
                view.showAchievementList(achievements.sortedWith(
                        compareByDescending { achievement -> achievement.progression.timeUnlocked }))
            // Keyed on the first requirement only; an achievement with no requirements gets a null
            // key, which compareBy places before any non-null value.
            context.getString(R.string.completion_ascending) ->
                view.showAchievementList(achievements.sortedWith(
                        compareBy { achievement ->
                            achievement.progression.requirements.firstOrNull()?.completionPercentage()
                        }
                ))

            // The same key reversed, so achievements with no requirements come last here.
            context.getString(R.string.completion_descending) ->
                view.showAchievementList(achievements.sortedWith(
                        compareByDescending { achievement ->
                            achievement.progression.requirements.firstOrNull()?.completionPercentage()
                        }
                ))

            else -> view.showAchievementList(achievements)
        }
    }
}
