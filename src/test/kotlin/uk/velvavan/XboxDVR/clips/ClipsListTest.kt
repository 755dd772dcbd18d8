/*
 * Gives the clip tests a common base, then tests the clips list. ClipsTestBase logs in to the
 * clips tab. It finds rows by scrolling to them, taps buttons on the newest dialog, reads the
 * latest toast and points at the public Pictures folder where saves land. It can also swap
 * RxJava's io scheduler for one that queues tasks while holding is on and otherwise runs them on a
 * cached pool. That lets tests assert loading states before io work finishes. After each test,
 * resetIo runs anything still queued and resets the RxJava plugins. ClipsListTest covers listing,
 * filtering by game, pull-to-refresh, keeping the list across tab switches, the empty and failure
 * states, and a friend's clips.
 */
package uk.velvavan.XboxDVR.clips

import android.os.Environment
import android.view.View
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import uk.velvavan.XboxDVR.AppTestBase
import uk.velvavan.XboxDVR.R
import uk.velvavan.XboxDVR.common.TabbedActivity
import uk.velvavan.XboxDVR.common.extensions.timeSinceDate
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors

/**
 * Clip tests start from the clips tab after logging in; io work can be held to see the in-between states.
 */
abstract class ClipsTestBase : AppTestBase() {
    /**
     * A concurrent queue, because the app schedules io work from its own threads while the test
     * thread counts and drains the queue.
     */
    private val held = ConcurrentLinkedQueue<Runnable>()
    /**
     * A cached pool grows as needed, so tasks released together do not wait on each other.
     */
    private val pool = Executors.newCachedThreadPool()
    /**
     * Volatile because the test thread writes it and the scheduler's executor reads it on
     * whichever thread schedules the work.
     */
    @Volatile private var holding = false
    lateinit var tabbed: TabbedActivity

    /** Holds every io task started from now on until [releaseIo]. */
    fun holdIo() {
        holding = true
        // The executor checks holding each time a task arrives, so flipping the flag changes what
        // happens to later tasks without installing a new scheduler. Only io work scheduled after
        // the handler is set goes through it.
        val scheduler = Schedulers.from { r: Runnable -> if (holding) held.add(r) else pool.execute(r) }
        RxJavaPlugins.setIoSchedulerHandler { scheduler }
    }

    /**
     * Tests wait on this count to know the app has reached a given io step.
     */
    fun heldTasks() = held.size

    /** Runs the held tasks; with [keepHolding], later ones are held again. */
    fun releaseIo(keepHolding: Boolean = false) {
        // The flag is set before draining, so tasks that the released work schedules are either
        // queued again (keepHolding) or run straight away.
        holding = keepHolding
        // generateSequence stops at the first null from poll, which means the queue is empty.
        generateSequence { held.poll() }.forEach { pool.execute(it) }
    }

    @After
    fun resetIo() {
        // Releasing first means no held task stays stuck after the test. The reset then removes
        // the handler, so the next test gets the default io scheduler.
        releaseIo()
        RxJavaPlugins.reset()
    }

    /**
     * Waits for both the expected item count and at least one laid-out child, so rows can be read
     * right away.
     */
    fun openClips(gamertag: String, rows: Int): RecyclerView {
        tabbed = loginAs(gamertag)
        val list = tabbed.findViewById<RecyclerView>(R.id.clipsList)
        waitUntil { list.adapter?.itemCount == rows && list.childCount > 0 }
        return list
    }

    /**
     * Always looks in the current tabbed, which the friend-view test replaces with the friend's
     * activity.
     */
    fun <T : View> view(id: Int): T = tabbed.findViewById(id)

    fun RecyclerView.row(position: Int): View {
        // View holders exist only for laid-out positions, so the row is scrolled into view first.
        scrollToPosition(position)
        waitUntil { findViewHolderForAdapterPosition(position) != null }
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Null when no toast has been shown in this test.
     */
    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** Waits for a dialog other than [previous] and taps one of its buttons. */
    fun tapDialogButton(which: Int, text: String, previous: android.app.Dialog? = null) {
        // getLatestDialog keeps returning the old dialog until a new one shows. Passing previous
        // makes the wait hold out for the new dialog.
        waitUntil { ShadowDialog.getLatestDialog().let { it != null && it != previous && it.isShowing } }
        // The cast assumes the app builds its dialogs as androidx AlertDialogs.
        val button = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which)
        assertEquals(text, button.text.toString())
        button.performClick()
    }

    /**
     * Save tests list and read the files here.
     */
    fun clipsFolder() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Gamer DVR/Clips")
}

class ClipsListTest : ClipsTestBase() {

    @Test
    fun listsFiltersRefreshesAndKeepsClips() {
        val list = openClips("Velvet Fox", 3)
        val first = list.row(0)
        assertEquals("Star Drifters", first.findViewById<TextView>(R.id.textViewGameName).text.toString())
        val created = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault()).parse("2026-12-01T18:22:05.000")!!
        // The expected text comes from the same timeSinceDate extension, so the check holds
        // whatever the current time is.
        assertEquals(created.timeSinceDate(), first.findViewById<TextView>(R.id.textViewCreatedAt).text.toString())
        waitUntil { first.findViewById<ImageView>(R.id.imageViewGameClip).drawable != null }
        assertEquals(View.GONE, view<View>(R.id.loadingProgress).visibility)

        val filter = view<TextView>(R.id.filterButton)
        assertEquals("Filter (All)", filter.text.toString())
        filter.performClick()
        val picker = view<View>(R.id.titlePicker)
        val wheel = view<NumberPicker>(R.id.numberPickerView)
        assertEquals(View.VISIBLE, picker.visibility)
        // The wheel lists a placeholder entry followed by the games that occur among the three
        // clips.
        assertArrayEquals(arrayOf("-----", "Kart Rally", "Star Drifters"), wheel.displayedValues)
        picker.pick("Star Drifters")
        // Two of the three clips belong to Star Drifters.
        waitUntil { list.adapter?.itemCount == 2 }
        assertEquals("Filter (Star Drifters)", filter.text.toString())
        // "All" matches no game: the whole list comes back
        view<View>(R.id.tv_none).performClick()
        // Tapping None also closes the picker and sets the button label back to All.
        waitUntil { list.adapter?.itemCount == 3 }
        assertEquals(View.GONE, picker.visibility)
        assertEquals("Filter (All)", filter.text.toString())

        val swipe = view<SwipeRefreshLayout>(R.id.swipeRefresh)
        // Uses real touch events, unlike pull(), so the gesture itself must start the refresh.
        pullToRefresh(swipe)
        waitUntil { !swipe.isRefreshing && list.adapter?.itemCount == 3 }

        val tabs = view<BottomNavigationView>(R.id.bottomNavigation)
        tabs.selectedItemId = R.id.navigation_screenshots
        // The clips view leaves the hierarchy once the screenshots tab replaces it.
        waitUntil { tabbed.findViewById<View>(R.id.clipsList) == null }
        tabs.selectedItemId = R.id.navigation_clips
        // Applies the tab's fragment change at once, so the new clips view can be found without
        // waiting.
        tabbed.supportFragmentManager.executePendingTransactions()
        val kept = view<RecyclerView>(R.id.clipsList)
        // Asserted with no wait: the three rows come back straight away, with no spinner and no
        // refresh running.
        assertEquals(3, kept.adapter?.itemCount)
        assertFalse(view<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing)
        assertEquals(View.GONE, view<View>(R.id.loadingProgress).visibility)
    }

    @Test
    fun noClipsShowsEmptyText() {
        // This gamer has no clips.
        tabbed = loginAs("bramble")
        waitUntil { view<View>(R.id.emptyText).visibility == View.VISIBLE }
        assertEquals(View.GONE, view<View>(R.id.loadingProgress).visibility)
    }

    @Test
    fun failedFetchToastsItsMessage() {
        // This gamer's clip fetch fails.
        tabbed = loginAs("Shy Moth")
        waitUntil { toast() != null }
        assertEquals("Something went wrong. Please try again.", toast())
        assertEquals(View.GONE, view<View>(R.id.loadingProgress).visibility)
    }

    @Test
    fun friendViewShowsSpinnerThenTheFriendsClips() {
        tabbed = loginAs("Velvet Fox")
        view<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.navigation_friends
        tabbed.supportFragmentManager.executePendingTransactions()
        val friends = view<RecyclerView>(R.id.friendsRecyclerView)
        // Scans the laid-out children on every call, because the friend rows bind after the list
        // appears.
        fun amber() = (0 until friends.childCount).map { friends.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.textViewGamerTag).text.toString() == "Amber Owl" }
        waitUntil { amber() != null }
        amber()!!.performClick()
        waitUntil { shadowOf(tabbed).peekNextStartedActivity() != null }
        // Holding starts before the friend's activity is built, so its clip fetch is queued and
        // the loading state can be checked.
        holdIo()
        // From here on, view() looks inside the friend's activity.
        tabbed = next(tabbed, TabbedActivity::class.java)
        tabbed.supportFragmentManager.executePendingTransactions()
        assertEquals(View.VISIBLE, view<View>(R.id.loadingProgress).visibility)
        assertEquals(View.GONE, view<View>(R.id.clipsContainer).visibility)
        assertEquals("Amber Owl's Clips", view<TextView>(R.id.clipsTitle).text.toString())
        // The held fetch runs now. This friend has one clip.
        releaseIo()
        val list = view<RecyclerView>(R.id.clipsList)
        waitUntil { list.adapter?.itemCount == 1 }
        assertEquals(View.GONE, view<View>(R.id.loadingProgress).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.clipsContainer).visibility)
    }

    private fun pullToRefresh(swipe: SwipeRefreshLayout) {
        // Centred horizontally. Only the vertical movement drives the pull.
        val x = swipe.width / 2f
        val t = android.os.SystemClock.uptimeMillis()
        fun event(action: Int, y: Float) = android.view.MotionEvent.obtain(t, t, action, x, y, 0)
        swipe.dispatchTouchEvent(event(android.view.MotionEvent.ACTION_DOWN, 10f))
        // Twenty-five moves in 40-pixel steps, from 40 down to 1000, drag far past the start point
        // so that releasing counts as a refresh.
        for (y in 40..1000 step 40) swipe.dispatchTouchEvent(event(android.view.MotionEvent.ACTION_MOVE, y.toFloat()))
        swipe.dispatchTouchEvent(event(android.view.MotionEvent.ACTION_UP, 1000f))
        // The release turns the spinner on, but the listener is only called once the settle
        // animation runs, which needs drawn frames. pull() calls it directly.
        assertTrue(swipe.isRefreshing)
        swipe.pull()
    }
}
