/*
 * Drives the screen behind the navigation_achievements tab under Robolectric and checks paging,
 * sorting, the empty view and the failure toast. openGames logs in and selects the tab through
 * showTab, so each test starts on a freshly loaded list. RecyclerView.text reads one TextView from
 * a bound row. It returns null while that position has no view holder, which is why the tests poll
 * with waitUntil instead of asserting at once. Each login name picks different server data:
 * "Velvet Fox" has two pages, "Quiet Heron" has none and "Shy Moth" fails.
 */
package uk.velvavan.XboxDVR.gamesList

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import uk.velvavan.XboxDVR.AppTestBase
import uk.velvavan.XboxDVR.R
import uk.velvavan.XboxDVR.common.TabbedActivity
import uk.velvavan.XboxDVR.common.view.PickerView

/** Logs in and taps the fourth tab. */
fun AppTestBase.openGames(gamertag: String): TabbedActivity = loginAs(gamertag).apply { showTab(R.id.navigation_achievements) }

/**
 * Selecting the item only queues the fragment swap; executePendingTransactions runs it now,
 * otherwise findViewById could still return the previous tab's views or none.
 */
fun TabbedActivity.showTab(id: Int) {
    findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = id
    supportFragmentManager.executePendingTransactions()
}

/**
 * Null means the row is not bound yet, for example off screen or not laid out, not that its text
 * is empty; callers compare against null or an expected string.
 */
fun RecyclerView.text(position: Int, id: Int): String? =
        findViewHolderForAdapterPosition(position)?.itemView?.findViewById<TextView>(id)?.text?.toString()

class GamesListTest : AppTestBase() {

    @Test
    fun loadsRowsAndPagesUntilTheLastAndKeepsThemAcrossTabs() {
        val tabbed = openGames("Velvet Fox")
        // Checked before any waiting, while the first page request is still outstanding.
        assertEquals(View.VISIBLE, tabbed.findViewById<View>(R.id.loadingSpinner).visibility)
        val list = tabbed.findViewById<RecyclerView>(R.id.recyclerView)
        // Binding the first rows is within ten of the end of the first page of 12, so page two follows.
        waitUntil { list.adapter?.itemCount == 24 && list.text(1, R.id.title) != null }
        assertEquals(View.GONE, tabbed.findViewById<View>(R.id.loadingSpinner).visibility)
        // Row 1 is read rather than row 0 to check a bound row's four fields together, including
        // the spaced gamerscore text and the percent completion.
        assertEquals(listOf("Kart Rally", "3 Achievements", "37 / 500  G", "7%"),
                listOf(R.id.title, R.id.achievements, R.id.gamerscore, R.id.completion).map { list.text(1, it) })

        // Scrolling near the end of 24 rows asks for another page, which brings a single row (24 +
        // 1 = 25); a page shorter than 12 is taken as the last one.
        list.scrollToPosition(23)
        waitUntil { list.adapter?.itemCount == 25 }
        list.scrollToPosition(24)
        waitUntil { list.text(24, R.id.title) == "Zephyr Heights" }
        // After the last page no refresh spinner stays on and the count stays at 25, so no further
        // page was requested.
        assertFalse(tabbed.findViewById<SwipeRefreshLayout>(R.id.refreshView).isRefreshing)
        assertEquals(25, list.adapter?.itemCount)

        // Switching away and back must reuse the 25 loaded rows and not restart from page one with
        // the spinner.
        tabbed.showTab(R.id.navigation_clips)
        tabbed.showTab(R.id.navigation_achievements)
        assertEquals(25, tabbed.findViewById<RecyclerView>(R.id.recyclerView).adapter?.itemCount)
        assertEquals(View.GONE, tabbed.findViewById<View>(R.id.loadingSpinner).visibility)
    }

    @Test
    fun sortsTheShownListWithoutFetchingAndRefreshes() {
        val tabbed = openGames("Velvet Fox")
        val list = tabbed.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { list.adapter?.itemCount == 24 }
        tabbed.findViewById<View>(R.id.sortLabel).performClick()
        val picker = tabbed.findViewById<PickerView>(R.id.sortInput)
        assertEquals(View.VISIBLE, picker.visibility)

        // For each order the first three titles are compared while the count stays 24, so sorting
        // reorders the rows already held instead of fetching again.
        mapOf("Alphabetical" to listOf("Amber Road", "Ash Garden", "Copper Trail"),
                "Completion ascending" to listOf("Star Drifters", "Rogue Comet", "Amber Road"),
                "Completion descending" to listOf("Copper Trail", "Glass City", "Tidal Quest"),
                "Recently earned" to listOf("Star Drifters", "Kart Rally", "Dungeon Depths")).forEach { (order, first) ->
            picker.pick(order)
            assertEquals(24, list.adapter?.itemCount)
            waitUntil { (0..2).map { list.text(it, R.id.title) } == first }
        }

        // Alphabetical is chosen again so the refresh below starts from a known order.
        picker.pick("Alphabetical")
        tabbed.findViewById<SwipeRefreshLayout>(R.id.refreshView).pull()
        // The reloaded first page keeps the chosen order
        waitUntil { list.text(0, R.id.title) == "Dungeon Depths" && list.adapter?.itemCount == 24 }
        assertFalse(tabbed.findViewById<SwipeRefreshLayout>(R.id.refreshView).isRefreshing)
    }

    @Test
    fun showsTheEmptyView() {
        val empty = openGames("Quiet Heron")
        waitUntil { empty.findViewById<View>(R.id.emptyView).visibility == View.VISIBLE }
        // The empty view replaces the list rather than overlaying it.
        assertEquals(View.GONE, empty.findViewById<View>(R.id.recyclerView).visibility)
    }

    @Test
    fun showsAToastOnFailure() {
        val failing = openGames("Shy Moth")
        waitUntil { failing.findViewById<View>(R.id.loadingSpinner).visibility == View.GONE }
        assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast())
        // A failed load shows only the toast, not the empty view as well.
        assertEquals(View.GONE, failing.findViewById<View>(R.id.emptyView).visibility)
    }
}
