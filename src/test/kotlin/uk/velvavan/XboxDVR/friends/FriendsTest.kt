/*
 * Drives the friends tab on a tall screen, because the row helpers read only laid-out children.
 * tab() taps a bottom navigation item and idles the looper so the fragment switch is applied.
 * lookup() types a gamertag and taps add. Favourites are seeded through FavouritesManager before
 * login, so they load with the tab. The tests cover friend order and presence colours, and
 * refresh. They check that the list state is saved into the fragment's arguments on a tab switch
 * and shown again with no spinner. They also cover the failure toast, adding favourites, opening a
 * friend's view, and deleting a favourite after confirmation.
 */
package uk.velvavan.XboxDVR.friends

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import uk.velvavan.XboxDVR.AppTestBase
import uk.velvavan.XboxDVR.R
import uk.velvavan.XboxDVR.common.TabbedActivity
import uk.velvavan.XboxDVR.friends.favourites.FavouritesManager
import uk.velvavan.XboxDVR.gamer.Gamer

/** A tall screen, so every row of both lists is laid out. */
@Config(qualifiers = "h1200dp")
class FriendsTest : AppTestBase() {

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs every task already due on the main looper without moving its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun tab(tabs: TabbedActivity, id: Int) {
        // Taps the item's view as a user would, then idles so the tab's fragment is in place.
        tabs.findViewById<BottomNavigationView>(R.id.bottomNavigation).findViewById<View>(id).performClick()
        idle()
    }

    private fun openFriends(gamertag: String = "Velvet Fox"): TabbedActivity =
            loginAs(gamertag).also { tab(it, R.id.navigation_friends) }

    private fun rows(tabs: TabbedActivity, list: Int): List<View> {
        val recycler = tabs.findViewById<RecyclerView>(list)
        // Reads child views, not adapter items, so rows that are not laid out are missed.
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
    }

    private fun names(tabs: TabbedActivity, list: Int) =
            rows(tabs, list).map { it.findViewById<TextView>(R.id.textViewGamerTag).text.toString() }

    private fun lookup(tabs: TabbedActivity, text: String) {
        tabs.findViewById<EditText>(R.id.gamertagEditText).setText(text)
        tabs.findViewById<View>(R.id.addFavouriteButton).performClick()
    }

    private fun visibility(tabs: TabbedActivity, id: Int) = tabs.findViewById<View>(id).visibility

    /**
     * Built from the API base URL, the same form the server uses for profile pictures.
     */
    private fun pic(xuid: String) = System.getProperty("xboxdvr.api.url") + "media/pic-$xuid.png"

    @Test
    fun friendsLoadOnlineFirstDistinctAndRefreshAndSurviveATabSwitch() {
        val tabs = openFriends()
        waitUntil { names(tabs, R.id.friendsRecyclerView).size == 3 }
        assertEquals(listOf("Amber Owl", "Cedar Lynx", "bramble"), names(tabs, R.id.friendsRecyclerView))
        val presence = rows(tabs, R.id.friendsRecyclerView).map { it.findViewById<TextView>(R.id.textViewGamerPresence) }
        // The third friend is offline: the row shows the last-seen text in the subtitle colour,
        // while the second row uses the brand colour.
        assertEquals("Last seen 2h ago: Kart Rally", presence[2].text.toString())
        assertEquals(ContextCompat.getColor(app, R.color.lightTextSubtitle), presence[2].currentTextColor)
        assertEquals(ContextCompat.getColor(app, R.color.brandSecondary), presence[1].currentTextColor)
        // No favourites are stored, so the favourites title stays hidden.
        assertEquals(View.GONE, visibility(tabs, R.id.favouritesTitle))
        assertEquals(View.GONE, visibility(tabs, R.id.loadingProgressBar))

        val swipe = tabs.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // pull() only calls the listener, so the spinner is set by hand. Its turning off then
        // shows the app finished the refresh.
        swipe.isRefreshing = true
        swipe.pull()
        waitUntil { !swipe.isRefreshing }
        assertEquals(3, names(tabs, R.id.friendsRecyclerView).size)

        // Taken before the switch, so its arguments can be read after the view is gone.
        val friends = tabs.supportFragmentManager.findFragmentById(R.id.container) as FriendsFragment
        tab(tabs, R.id.navigation_clips)
        val saved = (friends.arguments!!.getSerializable("FRIENDS_STATE_KEY") as FriendsPresenter.State).friendsListJSON!!
        // The stored picture URLs keep their w query but lack mode=Padding.
        assertTrue(saved.contains("pic-2533274900000003.png?w"))
        assertFalse(saved.contains("mode=Padding"))
        tab(tabs, R.id.navigation_friends)
        // No spinner and the same names right after switching back show that the list came from
        // the saved state, not a new load.
        assertEquals(View.GONE, visibility(tabs, R.id.loadingProgressBar))
        assertEquals(listOf("Amber Owl", "Cedar Lynx", "bramble"), names(tabs, R.id.friendsRecyclerView))
    }

    @Test
    fun failedFriendsLoadShowsAToast() {
        openFriends("Shy Moth")
        // The toast carries the failure message from the server.
        waitUntil { ShadowToast.getTextOfLatestToast() == "2533274900000007 keeps this private" }
    }

    @Test
    fun addFavouriteLooksUpTheGamertagAndKeepsFavouritesSortedAndDistinct() {
        val tabs = openFriends()
        tabs.findViewById<View>(R.id.actionIcon).performClick()
        assertEquals(View.VISIBLE, visibility(tabs, R.id.addFavouriteLayout))
        assertEquals(View.GONE, visibility(tabs, R.id.addFavouritePrompt))

        lookup(tabs, " # ")
        // Spaces and # are stripped before the empty check, so this input counts as empty.
        assertEquals("Gamertag cannot be empty", ShadowToast.getTextOfLatestToast())
        lookup(tabs, "Nobody Here")
        waitUntil { ShadowToast.getTextOfLatestToast() == "No gamer found with the gamertag Nobody Here" }

        lookup(tabs, " #Dusk Wren# ")
        // The button is disabled while a lookup runs. performClick still calls the listener, so
        // the toast is what turns away a second lookup.
        assertFalse(tabs.findViewById<View>(R.id.addFavouriteButton).isEnabled)
        tabs.findViewById<View>(R.id.addFavouriteButton).performClick()
        assertEquals("Profile lookup already in progress...", ShadowToast.getTextOfLatestToast())
        waitUntil { names(tabs, R.id.favouritesRecyclerView) == listOf("Dusk Wren") }
        assertEquals(View.GONE, visibility(tabs, R.id.addFavouriteLayout))
        assertEquals(View.VISIBLE, visibility(tabs, R.id.addFavouritePrompt))
        assertEquals(View.VISIBLE, visibility(tabs, R.id.favouritesTitle))

        // Adding Dusk Wren again checks duplicates. bramble sorts before it although a lowercase b
        // comes after D by character code, so the order ignores case.
        for (gamertag in listOf("bramble", "Dusk Wren")) {
            tabs.findViewById<View>(R.id.actionIcon).performClick()
            lookup(tabs, gamertag)
            waitUntil { visibility(tabs, R.id.addFavouriteLayout) == View.GONE }
        }
        waitUntil { names(tabs, R.id.favouritesRecyclerView) == listOf("bramble", "Dusk Wren") }
        // Both favourites are stored, not just shown.
        assertEquals(listOf("bramble", "Dusk Wren"), FavouritesManager(app).getFavourites().map { it.gamertag })

        tabs.findViewById<View>(R.id.actionIcon).performClick()
        tabs.findViewById<EditText>(R.id.gamertagEditText).setText("half typed")
        // Closing hides the form and clears the half-typed text.
        tabs.findViewById<View>(R.id.closeAddFavouriteButton).performClick()
        assertEquals(View.GONE, visibility(tabs, R.id.addFavouriteLayout))
        assertEquals(View.VISIBLE, visibility(tabs, R.id.addFavouritePrompt))
        assertEquals("", tabs.findViewById<EditText>(R.id.gamertagEditText).text.toString())
    }

    @Test
    fun tappingAFriendOrFavouriteOpensTheirTabsInFriendView() {
        // Seeded before login, so the favourites list shows this entry as soon as the tab opens.
        FavouritesManager(app).add(Gamer("Cedar Lynx", "2533274900000004", "2300", pic("2533274900000004")))
        val tabs = openFriends()
        waitUntil { names(tabs, R.id.friendsRecyclerView).size == 3 && names(tabs, R.id.favouritesRecyclerView).size == 1 }

        rows(tabs, R.id.favouritesRecyclerView)[0].performClick()
        // This intent is only checked and never started.
        val favourite = shadowOf(tabs).nextStartedActivity
        assertEquals("Cedar Lynx", (favourite.getSerializableExtra("uk.velvavan.XboxDVRextra.current_gamer") as Gamer).gamertag)
        assertEquals(true, favourite.getSerializableExtra("uk.velvavan.XboxDVRextra.viewing_friend"))

        rows(tabs, R.id.friendsRecyclerView)[0].performClick()
        val intent = shadowOf(tabs).nextStartedActivity
        assertEquals(TabbedActivity::class.java.name, intent.component?.className)
        assertEquals(true, intent.getSerializableExtra("uk.velvavan.XboxDVRextra.viewing_friend"))
        val friend = Robolectric.buildActivity(TabbedActivity::class.java, intent).setup().get()
        // The friend's view has no friends tab and shows a close button.
        assertEquals(null, friend.findViewById<BottomNavigationView>(R.id.bottomNavigation).menu.findItem(R.id.navigation_friends))
        assertEquals(View.VISIBLE, friend.findViewById<View>(R.id.closeButton).visibility)
        // The first friend row, Amber Owl, is the one tapped, so both tabs carry that gamer's
        // name.
        waitUntil { friend.findViewById<TextView>(R.id.clipsTitle)?.text?.toString() == "Amber Owl's Clips" }
        tab(friend, R.id.navigation_screenshots)
        waitUntil { friend.findViewById<TextView>(R.id.screenshotsSectionTitleId)?.text?.toString() == "Amber Owl's Screenshots" }
    }

    @Test
    fun longPressOnAFavouriteRemovesItOnlyAfterConfirming() {
        FavouritesManager(app).add(Gamer("Amber Owl", "2533274900000002", "8800", pic("2533274900000002")))
        val tabs = openFriends()
        waitUntil { names(tabs, R.id.favouritesRecyclerView) == listOf("Amber Owl") }

        // Long-presses the only favourite, checks the dialog title names it, taps the given button
        // and idles so the result is applied.
        fun confirm(button: Int) {
            rows(tabs, R.id.favouritesRecyclerView)[0].performLongClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("Would you like to delete Amber Owl?",
                    dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
            dialog.getButton(button).performClick()
            idle()
        }
        // Declining keeps the favourite.
        confirm(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(listOf("Amber Owl"), names(tabs, R.id.favouritesRecyclerView))

        confirm(DialogInterface.BUTTON_POSITIVE)
        // Confirming removes it from the list and from storage, and hides the favourites title.
        assertEquals(emptyList<String>(), names(tabs, R.id.favouritesRecyclerView))
        assertEquals(View.GONE, visibility(tabs, R.id.favouritesTitle))
        assertTrue(FavouritesManager(app).getFavourites().isEmpty())
    }
}
