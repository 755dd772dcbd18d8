/*
 * Exercises the screenshots tab end to end under Robolectric, with native graphics and a tall
 * 360dp by 1000dp xhdpi screen so rows are really laid out and images decoded. The helpers read
 * the list's laid-out children by index. settle idles the main looper in 50 ms steps inside
 * waitUntil, so delayed image deliveries and network replies arrive. The tests cover listing,
 * filtering with the picker, refresh, the friend view, saving behind the storage permission,
 * sharing and the full-screen viewer. Saved files are looked for directly in savedDir, and
 * answerPermission plays the system permission screen by granting or refusing and handing the
 * result back to the activity.
 */
package uk.velvavan.XboxDVR.screenshots

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.File
import java.net.URL
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowToast
import uk.velvavan.XboxDVR.AppTestBase
import uk.velvavan.XboxDVR.R
import uk.velvavan.XboxDVR.common.TabbedActivity
import uk.velvavan.XboxDVR.common.view.PickerView
import uk.velvavan.XboxDVR.fullscreenImage.FullscreenImageActivity
import uk.velvavan.XboxDVR.screenshots.model.Screenshot

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1000dp-xhdpi")
class ScreenshotsTest : AppTestBase() {

    /**
     * A getter, so each use looks up the main looper's shadow again instead of holding one.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())
    /**
     * Recomputed on each read. Tests expect it to be empty before a save and to hold exactly one
     * file after it.
     */
    private val savedDir get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Gamer DVR/Screenshots")

    /** Lets time pass too, so Picasso's batched image deliveries arrive. */
    private fun settle(condition: () -> Boolean) = waitUntil { looper.idleFor(Duration.ofMillis(50)); condition() }

    private fun openScreenshots(tabbed: TabbedActivity): TabbedActivity = tabbed.apply {
        findViewById<View>(R.id.navigation_screenshots).performClick()
        supportFragmentManager.executePendingTransactions()
    }

    /**
     * row(i) indexes laid-out child views, not adapter positions, so the counts below rely on
     * every row fitting on the tall configured screen.
     */
    private fun Activity.list() = findViewById<RecyclerView>(R.id.screenshotsRecyclerViewId)
    private fun Activity.row(i: Int) = list().getChildAt(i)
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun games(a: Activity) = (0 until a.list().childCount).map { a.row(it).text(R.id.textViewGame) }
    /**
     * Downloads the exact bytes the server at the xboxdvr.api.url property holds for a media name,
     * so saved and shared files can be compared byte for byte.
     */
    private fun served(name: String) = URL(System.getProperty("xboxdvr.api.url") + "media/" + name).readBytes()
    private fun lastDialogButton(which: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which)

    /** Answers the system's permission dialog for the last request. */
    private fun answerPermission(a: Activity, result: Int): ShadowActivity.PermissionsRequest {
        val request = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(a.application).grantPermissions(*request.requestedPermissions)
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result)))
        return request
    }

    /**
     * One settle pass after picking lets the list and the filter label update before the caller
     * asserts.
     */
    private fun pick(a: Activity, item: String) {
        a.findViewById<View>(R.id.screenshotPickerViewId).pick(item)
        settle { true }
    }

    @Test
    fun listShowsRowsFiltersRefreshesAndIsKept() {
        val tabbed = openScreenshots(loginAs("Velvet Fox"))
        assertEquals(View.VISIBLE, tabbed.findViewById<View>(R.id.screenshotsProgressBarId).visibility)
        // Waiting for the first thumbnail as well as the row count keeps the later checks away
        // from half-loaded rows.
        settle { tabbed.list().childCount == 3 && tabbed.row(0).findViewById<ImageView>(R.id.imageButtonScreenshot).drawable != null }
        assertEquals(View.GONE, tabbed.findViewById<View>(R.id.screenshotsProgressBarId).visibility)
        assertEquals(listOf("Star Drifters", "Dungeon Depths", "Star Drifters"), games(tabbed))
        assertTrue(tabbed.row(0).shown(R.id.textViewDate) && tabbed.row(0).text(R.id.textViewDate).isNotEmpty())
        assertEquals("Screenshots", tabbed.text(R.id.screenshotsSectionTitleId))
        assertEquals("Filter (All)", tabbed.text(R.id.screenshotsAllGamesId))

        tabbed.findViewById<View>(R.id.screenshotsAllGamesId).performClick()
        assertEquals(View.VISIBLE, tabbed.findViewById<View>(R.id.screenshotPickerViewId).visibility)
        pick(tabbed, "Star Drifters")
        assertEquals(listOf("Star Drifters", "Star Drifters"), games(tabbed))
        assertEquals("Filter (Star Drifters)", tabbed.text(R.id.screenshotsAllGamesId))
        // The listener is attached only after the first pick, so picked records just the reset
        // below.
        val picked = mutableListOf<String>()
        tabbed.findViewById<PickerView>(R.id.screenshotPickerViewId).onChangeListener.subscribe { picked += it }
        // The "-----" entry emits an empty string, which clears the filter: all 3 rows and "Filter
        // (All)" return.
        pick(tabbed, "-----")
        assertEquals(listOf(""), picked)
        assertEquals(3, tabbed.list().childCount)
        assertEquals("Filter (All)", tabbed.text(R.id.screenshotsAllGamesId))

        val swipe = tabbed.findViewById<SwipeRefreshLayout>(R.id.screenshotsSwipeRefreshLayoutId)
        swipe.pull()
        // Pulling empties the adapter at once, before the reload brings the 3 rows back.
        assertEquals(0, tabbed.list().adapter!!.itemCount)
        settle { tabbed.list().childCount == 3 && !swipe.isRefreshing }

        // Returning from another tab must show the kept 3 items without the progress bar.
        tabbed.findViewById<View>(R.id.navigation_clips).performClick()
        looper.idle()
        openScreenshots(tabbed)
        assertEquals(3, tabbed.list().adapter!!.itemCount)
        assertEquals(View.GONE, tabbed.findViewById<View>(R.id.screenshotsProgressBarId).visibility)
    }

    @Test
    fun noScreenshotsShowsEmptyText() {
        val tabbed = openScreenshots(loginAs("Quiet Heron"))
        settle { tabbed.findViewById<View>(R.id.screenshotsEmptyId).visibility == View.VISIBLE }
        assertEquals("No screenshots found", tabbed.text(R.id.screenshotsEmptyId))
        assertEquals(View.GONE, tabbed.findViewById<View>(R.id.screenshotsProgressBarId).visibility)
    }

    @Test
    fun failedListLoadShowsErrorToast() {
        val tabbed = openScreenshots(loginAs("Shy Moth"))
        settle { ShadowToast.getTextOfLatestToast() == "Something went wrong. Please try again." }
        assertEquals(0, tabbed.list().childCount)
    }

    @Test
    fun friendViewPrefixesTheOwner() {
        val tabbed = loginAs("Velvet Fox")
        tabbed.findViewById<View>(R.id.navigation_friends).performClick()
        // Reread on each call because friend rows arrive asynchronously and the account may be in
        // either list; a list that is not found adds nothing.
        val rows = {
            listOf(R.id.favouritesRecyclerView, R.id.friendsRecyclerView).flatMap { id ->
                tabbed.findViewById<RecyclerView>(id)?.let { r -> (0 until r.childCount).map { r.getChildAt(it) } } ?: listOf()
            }
        }
        settle { rows().any { it.text(R.id.textViewGamerTag) == "Amber Owl" } }
        rows().first { it.text(R.id.textViewGamerTag) == "Amber Owl" }.performClick()
        // Tapping a friend starts a new TabbedActivity for that gamer; next builds it and its
        // screenshots tab is opened.
        val friend = openScreenshots(next(tabbed, TabbedActivity::class.java))
        settle { friend.list().childCount == 1 }
        assertEquals("Amber Owl's Screenshots", friend.text(R.id.screenshotsSectionTitleId))
        assertEquals(listOf("Sky Lanterns"), games(friend))
    }

    @Test
    fun saveAsksPermissionRefusesSecondDownloadAndSavesCopy() {
        val tabbed = openScreenshots(loginAs("Velvet Fox"))
        settle { tabbed.list().childCount == 3 }
        val save = { i: Int -> tabbed.row(i).findViewById<View>(R.id.roundedButtonPrimary).performClick() }

        save(0)
        // Only the low 16 bits of the request code are compared with 100.
        assertEquals(100, answerPermission(tabbed, PackageManager.PERMISSION_DENIED).requestCode and 0xffff)
        assertEquals("Storage permission is required to save screenshots", ShadowToast.getTextOfLatestToast())
        // isNullOrEmpty also covers the folder not existing yet, where listFiles returns null.
        assertTrue(savedDir.listFiles().isNullOrEmpty())

        save(0)
        answerPermission(tabbed, PackageManager.PERMISSION_GRANTED)
        // Runs the main thread's tasks one by one until the file transfer reports progress, before its end
        val progress = tabbed.findViewById<ProgressBar>(R.id.progressUpdateId)
        val end = System.currentTimeMillis() + 10000
        while (progress.progress == 0 && System.currentTimeMillis() < end) {
            // When no main-thread task is due, sleeping lets the background download post its
            // first progress. The 10 s cap stops the loop if none comes.
            if (looper.nextScheduledTaskTime != Duration.ZERO) looper.runOneTask() else Thread.sleep(5)
        }
        tabbed.list().run {
            // Lays the list out as the next frame would
            measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
            layout(left, top, right, bottom)
        }
        // While row 0 still shows its progress, a save on row 1 is refused with a toast and starts
        // nothing.
        assertTrue(tabbed.row(0).shown(R.id.progressBarPrimary))
        save(1)
        assertEquals("Screenshot download already in progress...", ShadowToast.getTextOfLatestToast())

        settle { ShadowToast.getTextOfLatestToast() == "Successfully saved screenshot to your photo gallery" }
        // single() fails unless exactly one file was written, so the refused second save left no
        // file behind.
        val saved = savedDir.listFiles()!!.single()
        assertTrue(saved.name.matches(Regex("\\d+_Gamer DVR\\.png")))
        assertArrayEquals(served("s-1001.png"), saved.readBytes())
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.path))
        // Both the row's spinner and the shared progress bar are hidden once the save has
        // finished.
        settle { !tabbed.row(0).shown(R.id.progressBarPrimary) && !progress.isShown }
    }

    @Test
    fun shareCopiesLinkOrSharesDownloadedFile() {
        val tabbed = openScreenshots(loginAs("Velvet Fox"))
        settle { tabbed.list().childCount == 3 }
        // The secondary button opens a dialog: positive copies the screenshot's link and negative
        // shares the downloaded file.
        tabbed.row(1).findViewById<View>(R.id.roundedButtonSecondary).performClick()
        lastDialogButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val clipboard = tabbed.getSystemService(ClipboardManager::class.java)
        settle { clipboard.hasPrimaryClip() }
        assertEquals("https://screenshots.example/gamer/Velvet-Fox/screenshot/s-1002/scid-1003", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast())

        tabbed.row(1).findViewById<View>(R.id.roundedButtonSecondary).performClick()
        lastDialogButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        val uri = sharedUri(tabbed, "image/*")
        assertEquals("content://uk.velvavan.XboxDVR.common.XboxDVRFileProvider/cache/tmp_screenshot.png", uri.toString())
        // The shared content URI points at tmp_screenshot.png in the cache folder, which must hold
        // the server's bytes for the second screenshot.
        assertArrayEquals(served("s-1002.png"), File(tabbed.cacheDir, "tmp_screenshot.png").readBytes())
    }

    @Test
    fun fullScreenShowsThumbnailThenImageAndSaves() {
        val tabbed = openScreenshots(loginAs("Velvet Fox"))
        // Granted up front so the full-screen save below needs no permission dialog.
        shadowOf(tabbed.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        settle { tabbed.list().childCount == 3 && tabbed.row(0).findViewById<ImageView>(R.id.imageButtonScreenshot).drawable != null }
        tabbed.row(0).findViewById<View>(R.id.imageButtonScreenshot).performClick()
        // peek leaves the intent in place, so next can still start the activity from it.
        val intent = shadowOf(tabbed).peekNextStartedActivity()
        assertEquals("Velvet Fox", intent.getStringExtra("extra.gamertag"))
        assertEquals("s-1001", (intent.getSerializableExtra(FullscreenImageActivity.SCREENSHOT_EXTRA) as Screenshot).sid)
        // The thumbnail path extra names a folder whose "thumbnail" file the grid already wrote.
        assertTrue(File(intent.getStringExtra(FullscreenImageActivity.SCREENSHOT_THUMBNAIL_PATH_EXTRA), "thumbnail").length() > 0)

        // The refresh request waits until the thumbnail has been checked, however fast the server is.
        val held = mutableListOf<Runnable>()
        // Every IO task is stored instead of run, and the handler is reset right after the
        // activity is built, so only its startup work is held.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.from { held += it } }
        val full = next(tabbed, FullscreenImageActivity::class.java)
        RxJavaPlugins.reset()
        val photo = full.findViewById<ImageView>(R.id.photoViewFullscreenImage)
        val thumbnail = photo.drawable
        assertNotNull(thumbnail)
        // While the request is held, the thumbnail is shown and both the spinner and the save
        // button stay hidden.
        assertEquals(View.GONE, full.findViewById<View>(R.id.progressBarFullScreenImage).visibility)
        assertEquals(View.GONE, full.findViewById<View>(R.id.imageButtonSave).visibility)
        // The held tasks run on their own thread while settle keeps idling the main looper to
        // receive their results.
        Thread { held.forEach { it.run() } }.start()
        settle { full.findViewById<View>(R.id.imageButtonSave).visibility == View.VISIBLE }
        // A different drawable shows that the full image replaced the thumbnail.
        assertNotSame(thumbnail, photo.drawable)

        full.findViewById<View>(R.id.imageButtonSave).performClick()
        assertEquals("Successfully saved screenshot to your photo gallery", ShadowToast.getTextOfLatestToast())
        val saved = savedDir.listFiles()!!.single()
        assertTrue(saved.name.endsWith("_Gamer DVR.png") && saved.readBytes().copyOf(4).contentEquals(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47)))
        full.findViewById<View>(R.id.imageButtonClose).performClick()
        assertTrue(full.isFinishing)
    }

    @Test
    fun fullScreenFailedLoadWithNothingShownToastsAndCloses() {
        // Dusk Wren's only screenshot points at pictures the server does not have
        val tabbed = openScreenshots(loginAs("Dusk Wren"))
        // The viewer starts with its spinner shown; because nothing can be loaded, it toasts and
        // finishes itself.
        settle { tabbed.list().childCount == 1 }
        tabbed.row(0).findViewById<View>(R.id.imageButtonScreenshot).performClick()
        val full = next(tabbed, FullscreenImageActivity::class.java)
        assertEquals(View.VISIBLE, full.findViewById<View>(R.id.progressBarFullScreenImage).visibility)
        settle { full.isFinishing }
        assertEquals("Oops, something went wrong opening that screenshot! Please try again.", ShadowToast.getTextOfLatestToast())
    }
}
