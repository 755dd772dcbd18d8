/*
 * Drives the achievements screen end to end. Each test logs in, opens the first game from the
 * games tab and waits for the loading spinner to go before checking anything. The tests cover row
 * text and icon alpha for achieved and unfinished items, opening one item full screen, re-sorting
 * through the picker wheel, and pull-to-refresh. A last test checks the empty view and the error
 * toast when a reload cannot reach the server. The API base URL is read from a system property, so
 * that test swaps the property and puts it back in a finally block, because later tests share the
 * same server.
 */
package uk.velvavan.XboxDVR.achievements

import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import uk.velvavan.XboxDVR.AppTestBase
import uk.velvavan.XboxDVR.R
import uk.velvavan.XboxDVR.achievements.model.Achievement
import uk.velvavan.XboxDVR.common.view.PickerView
import uk.velvavan.XboxDVR.fullscreenImage.FullscreenImageActivity
import uk.velvavan.XboxDVR.gamesList.openGames
import uk.velvavan.XboxDVR.gamesList.text

class AchievementsTest : AppTestBase() {

    /** Opens the first game of the gamer's list and waits for its achievements to load. */
    private fun openFirstGame(gamertag: String): AchievementsActivity {
        // The returned activity shows the games under R.id.recyclerView. Row 0 has no view holder
        // until it is laid out, so the test waits for it before clicking.
        val tabbed = openGames(gamertag)
        val games = tabbed.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { games.findViewHolderForAdapterPosition(0) != null }
        games.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // next() asserts that the click started AchievementsActivity. The spinner turning GONE
        // marks the end of loading whether it succeeded or not, and the empty-view test relies on
        // that.
        return next(tabbed, AchievementsActivity::class.java).also { activity ->
            waitUntil { activity.findViewById<View>(R.id.loadingSpinner).visibility == View.GONE }
        }
    }

    /** Lets time pass while waiting, since Picasso delivers its images in batches 200 ms apart. */
    private fun waitForImage(image: ImageView) = waitUntil {
        // Each waitUntil pass already idles 10 ms, so with this extra 50 ms the looper clock moves
        // 60 ms per pass. A batch due at 200 ms is reached on the fourth pass (60, 120, 180, 240).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        image.drawable != null
    }

    /**
     * Throws if the row has no view holder, so callers first wait until it is laid out.
     */
    private fun RecyclerView.view(position: Int, id: Int) =
            findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(id)

    @Test
    fun showsTheGamesAchievementsAndOpensOneFullScreen() {
        val activity = openFirstGame("Velvet Fox")
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Waiting for position 3 as well as the count makes sure all four rows are bound before
        // they are read.
        waitUntil { list.adapter?.itemCount == 4 && list.findViewHolderForAdapterPosition(3) != null }
        assertEquals(listOf("First Light", "Finish the first flight.", "10 G"),
                listOf(R.id.achievementTitle, R.id.achievementDescription, R.id.achievementGamerscore).map { list.text(0, it) })
        // Achieved: time since unlock, full icon; in progress: first requirement's share, half icon.
        assertTrue(list.text(0, R.id.achievementInProgress)!!.isNotEmpty())
        assertEquals(1.0f, list.view(0, R.id.achievementIcon).alpha)
        assertEquals("40%", list.text(1, R.id.achievementInProgress))
        assertEquals(0.5f, list.view(1, R.id.achievementIcon).alpha)
        // Row 2 is not achieved and shows no progress text at all. Row 3 hides its gamerscore.
        assertEquals(View.GONE, list.view(2, R.id.achievementInProgress).visibility)
        assertEquals(0.5f, list.view(2, R.id.achievementIcon).alpha)
        assertEquals(View.GONE, list.view(3, R.id.achievementGamerscore).visibility)
        waitForImage(list.view(0, R.id.achievementIcon) as ImageView)

        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // peek leaves the intent queued, so next() below can still take it and build the
        // full-screen activity.
        val intent = shadowOf(activity).peekNextStartedActivity()
        assertEquals("Cartographer", (intent.getSerializableExtra(FullscreenImageActivity.ACHIEVEMENT_EXTRA) as Achievement).name)
        assertEquals("Velvet Fox", intent.getStringExtra("extra.gamertag"))
        // The full-screen photo view getting a drawable shows that the achievement image loaded
        // there too.
        waitForImage(next(activity, FullscreenImageActivity::class.java).findViewById(R.id.photoViewFullscreenImage))

        // The back button on the sort bar finishes the activity rather than leaving it open.
        activity.findViewById<View>(R.id.sortBackButton).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun sortsTheLoadedListAndRefreshes() {
        val activity = openFirstGame("Velvet Fox")
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Tapping this header view reveals the sort picker.
        activity.findViewById<View>(R.id.gramerName).performClick()
        val picker = activity.findViewById<PickerView>(R.id.sortPicker)
        assertEquals(View.VISIBLE, picker.visibility)

        // Three rows show; each order differs from the one before in them.
        mapOf("Alphabetical" to listOf("Beacon", "Cartographer", "deep Space"),
                "Recently earned" to listOf("First Light", "Beacon", "Cartographer"),
                "Completion ascending" to listOf("deep Space", "Cartographer", "First Light"),
                "Completion descending" to listOf("First Light", "Beacon", "Cartographer")).forEach { (order, names) ->
            picker.pick(order)
            // Rows rebind after the adapter updates, so the test waits for the titles instead of
            // asserting them at once.
            waitUntil { (0..2).map { list.text(it, R.id.achievementTitle) } == names }
        }

        // The order is set back to Alphabetical before the reload, so the check after the pull
        // shows the reloaded list still follows the chosen order.
        picker.pick("Alphabetical")
        activity.findViewById<SwipeRefreshLayout>(R.id.gramWrapper).pull()
        waitUntil { !activity.findViewById<SwipeRefreshLayout>(R.id.gramWrapper).isRefreshing }
        waitUntil { (0..2).map { list.text(it, R.id.achievementTitle) } == listOf("Beacon", "Cartographer", "deep Space") }
    }

    @Test
    fun showsTheEmptyViewAndAToastOnFailure() {
        val activity = openFirstGame("Amber Owl")
        // For this gamer the first game loads no achievements, so the spinner goes and the empty
        // view shows.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyView).visibility)

        val url = System.getProperty("xboxdvr.api.url")
        // Points the app's requests at port 1 on the loopback address, so the reload below fails.
        System.setProperty("xboxdvr.api.url", "http://127.0.0.1:1/")
        try {
            activity.findViewById<SwipeRefreshLayout>(R.id.gramWrapper).pull()
            waitUntil { !activity.findViewById<SwipeRefreshLayout>(R.id.gramWrapper).isRefreshing }
        } finally {
            // Restored even when the wait fails, since every later test in the JVM needs the real
            // server URL.
            System.setProperty("xboxdvr.api.url", url)
        }
        assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast())
        // A failed reload only shows the toast. The activity stays open.
        assertFalse(activity.isFinishing)
    }
}
