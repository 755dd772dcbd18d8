/*
 * Drives a friends screen by pushing a friend list and a favourites list to a FriendsView. Friends
 * are fetched from a FriendsRepository for one gamer's xuid, and favourites come from a
 * FavouritesManager. restoreState must be called first: it binds refresh, then either reuses
 * friends parsed from a saved JSON State or starts a fetch. Friend fetches and gamertag lookups
 * each hold a Disposable that is set while a request runs and cleared in its subscriber, which is
 * how overlapping calls are refused. The in-memory friend list is what saveState turns back into
 * JSON.
 */
package uk.velvavan.XboxDVR.friends

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import android.content.Context
import android.widget.Toast
import app.api.ApiResponse
import app.api.ErrorResponse
import app.api.ServiceError
import app.api.SuccessResponse
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.Serializable
import uk.velvavan.XboxDVR.common.model.Profile
import uk.velvavan.XboxDVR.friends.favourites.FavouritesManager
import uk.velvavan.XboxDVR.gamer.Gamer

class FriendsPresenter(private val view: FriendsPresenter.FriendsView,
                       private val repository: FriendsPresenter.FriendsRepository,
                       private val gamer: Gamer,
                       context: Context) {

    interface FriendsView {
        fun showMessage(message: String, duration: Int)

        fun hideContent()
        fun applyThemeColors()

        fun showLoadingState()
        fun hideLoadingState()

        fun stopRefreshing()

        fun showLookupProgress()
        fun hideLookupProgress()

        fun setLookupEnabled(isEnabled: Boolean)

        fun showFriends(friends: List<Profile>)
        fun bindRefresh()

        fun showFavourites(favourites: List<Gamer>)
        fun openGamer(gamer: Gamer)

        fun closeAddFavourite()
        fun showAddFavouritePrompt()

        fun showDeleteFavouriteDialog(favourite: Gamer)
    }
    interface FriendsRepository {
        fun findGamer(gamertag: String): Observable<ApiResponse<Gamer>>
        fun fetchFriends(xuid: String): Observable<ApiResponse<List<Profile>>>
    }

    /**
     * Carries the friend list as Gson JSON so it can travel as Serializable saved state.
     */
    data class State(val friendsListJSON: String?) : Serializable

    private val favouritesManager = FavouritesManager(context)
    private var friendsDisposable: Disposable? = null
    private var lookupDisposable: Disposable? = null

    /**
     * Keeps the friends in response order; only the copy sent to the view is sorted, and this list
     * is what saveState writes.
     */
    private var friends: MutableList<Profile> = mutableListOf()

    fun restoreState(savedState: State?) {

        view.bindRefresh()
        view.hideContent()

        // An empty or missing saved list counts as nothing saved, so a gamer with no friends
        // triggers a fresh fetch on each restore.
        if (parseSavedFriends(savedState)) {
            view.hideLoadingState()
            view.showFriends(friends.sortedWith(PresenceOrderComparator()))
        } else {
            view.showLoadingState()

            loadFriends()
        }

        // With no favourites, showFavourites is not called at all.
        if (favouritesManager.getFavourites().isNotEmpty()) {
            view.showFavourites(favouritesManager.getFavourites())
        }
    }

    /**
     * Clearing the field as well as disposing lets a later refresh start a new load.
     */
    fun cancelFriendsLoad() {
        friendsDisposable?.dispose()
        friendsDisposable = null
    }

    fun lookupGamertag(gamertag: String) {
        if (gamertag.isEmpty()) {
            view.showMessage("Gamertag cannot be empty", Toast.LENGTH_SHORT)
            return
        }

        // lookupDisposable is only reset inside the subscriber once a response arrives, so a
        // second lookup is refused until then.
        if (lookupDisposable != null) {
            view.showMessage("Profile lookup already in progress...", Toast.LENGTH_SHORT)
            return
        }

        view.showLookupProgress()
        view.setLookupEnabled(false)

        // The lookup controls are re-enabled before the response is inspected, so they come back
        // on both success and error.
        lookupDisposable = repository
                .findGamer(gamertag)
                .subscribe { response: ApiResponse<Gamer> ->

                    view.hideLookupProgress()
                    view.setLookupEnabled(true)

                    when (response) {
                        is SuccessResponse<Gamer> -> {
                            storeFavourite(response.data)
                        }
                        is ErrorResponse -> reportLookupError(response.error)
                    }

                    lookupDisposable = null
                }
    }

    fun refresh() {
        // While a fetch is running, a refresh only stops the refresh indicator; the running fetch
        // updates the list when it finishes.
        if (friendsDisposable != null) {
            view.stopRefreshing()
            return
        }

        loadFriends()
    }

    fun askToDeleteFavourite(favourite: Gamer) {
        view.showDeleteFavouriteDialog(favourite)
    }

    fun openFavourite(favourite: Gamer) {
        view.openGamer(favourite)
    }

    fun openFriend(friend: Profile) {
        // Opens a friend through the same openGamer path as a favourite by building a Gamer from
        // the Profile, with the third argument left empty.
        view.openGamer(Gamer(friend.gamertag, friend.xuid, "", friend.displayPic))
    }

    fun deleteFavourite(favourite: Gamer) {
        favouritesManager.remove(favourite)
        view.showFavourites(favouritesManager.getFavourites())
    }

    fun saveState(): Serializable {
        // If no load has finished, this serialises an empty list, e.g. "[]", which
        // parseSavedFriends later treats as nothing saved.
        return State(Gson().toJson(friends))
    }

    private fun loadFriends() {
        friendsDisposable = repository
                .fetchFriends(gamer.xuid)
                .subscribe { response: ApiResponse<List<Profile>> ->

                    view.hideLoadingState()
                    view.stopRefreshing()

                    when (response) {
                        is SuccessResponse<List<Profile>> -> updateFriends(response.data)
                        is ErrorResponse -> reportFriendsError(response.error)
                    }

                    friendsDisposable = null
                }
    }

    private fun updateFriends(friends: List<Profile>) {
        // Replacing rather than appending keeps repeated refreshes from duplicating friends.
        this.friends.clear()
        this.friends.addAll(friends)

        view.showFriends(friends.sortedWith(PresenceOrderComparator()))
    }

    private fun reportLookupError(error: ServiceError) {
        view.showMessage(error.message, Toast.LENGTH_SHORT)
    }

    private fun reportFriendsError(error: ServiceError) {
        view.showMessage(error.message, Toast.LENGTH_SHORT)
    }

    private fun storeFavourite(favourite: Gamer) {
        // FavouritesManager ignores a gamer that is already stored, but the add dialog is still
        // closed and the prompt is still shown.
        favouritesManager.add(favourite)

        view.closeAddFavourite()
        view.showAddFavouritePrompt()

        view.showFavourites(favouritesManager.getFavourites())
    }

    private fun parseSavedFriends(savedState: State?): Boolean {
        // The TypeToken keeps the Profile element type, so Gson builds Profile objects rather than
        // generic maps.
        val type = (object : TypeToken<List<Profile>>() {}).type
        // A null State or null JSON makes Gson return null, which leads to returning false.
        val loaded = Gson().fromJson<List<Profile>>(savedState?.friendsListJSON, type)

        return if (loaded != null && loaded.isNotEmpty()) {
            friends.clear()
            friends.addAll(loaded)

            true
        } else {
            false
        }
    }

    // Orders friends who are not offline before offline ones.
    class PresenceOrderComparator : Comparator<Profile> {
        /**
         * false orders before true, so any profile whose presenceState is not exactly "Offline"
         * comes first; e.g. "Online" against "Offline" compares false with true and gives a
         * negative result. sortedWith is stable, so each group keeps its incoming order.
         */
        override fun compare(a: Profile?, b: Profile?) = compareValues(
                a?.presenceState == "Offline",
                b?.presenceState == "Offline"
        )
    }

    fun applyThemeColors() {
        view.applyThemeColors()
    }
}
