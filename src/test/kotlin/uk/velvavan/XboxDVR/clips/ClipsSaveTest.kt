/*
 * Tests saving clips to the public Pictures folder. answerPermission replays the system's reply to
 * the storage permission request into the activity, so a test can deny or grant it. One test
 * checks the toast on denial. It then grants, holds io so the row and page progress indicators can
 * be seen, and checks the saved file's name and bytes. A second test shows that a second save is
 * refused while the first one's transfer is still held.
 */
package uk.velvavan.XboxDVR.clips

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import uk.velvavan.XboxDVR.R
import uk.velvavan.XboxDVR.stubserver.StubApiServer

class ClipsSaveTest : ClipsTestBase() {

    /**
     * This is the only permission a save asks for.
     */
    private val storage = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    private fun answerPermission(result: Int) {
        val request = shadowOf(tabbed).lastRequestedPermission
        // Only the low 16 bits are compared, so any bits packed above them do not affect the check
        // that the app asked with code 100.
        assertEquals(100, request.requestCode and 0xffff)
        assertArrayEquals(storage, request.requestedPermissions)
        // The grant is made on the application as well, so permission checks after the reply see
        // it. A denial leaves it ungranted.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(tabbed.application).grantPermissions(*storage)
        // the system's answer, as it comes back to the activity
        val answer = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result))
        // Delivered the way the platform delivers permission replies, ending in the activity's
        // permission result handling.
        shadowOf(tabbed).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer)
    }

    @Test
    fun saveAsksForStorageThenCopiesTheClipIntoPictures() {
        val list = openClips("Velvet Fox", 3)
        list.row(0).findViewById<View>(R.id.buttonSaveGameClip).performClick()
        answerPermission(PackageManager.PERMISSION_DENIED)
        assertEquals(tabbed.getString(R.string.error_message_external_permissions_required_clips), toast())

        // The first tap was denied, so the permission is asked for again here.
        list.row(0).findViewById<View>(R.id.buttonSaveGameClip).performClick()
        // Holding starts before the grant, so the download stays queued and both progress views
        // can be checked.
        holdIo()
        answerPermission(PackageManager.PERMISSION_GRANTED)
        waitUntil { list.row(0).findViewById<View>(R.id.progressBarDownloadGameClip).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, view<View>(R.id.downloadProgress).visibility)
        releaseIo()
        waitUntil { toast() == "Successfully saved gameclip to your photo library." }
        assertEquals(View.GONE, list.row(0).findViewById<View>(R.id.progressBarDownloadGameClip).visibility)
        assertEquals(View.GONE, view<View>(R.id.downloadProgress).visibility)

        val saved = clipsFolder().listFiles()!!.single()
        // The name is digits followed by the fixed suffix.
        assertTrue(saved.name, saved.name.matches(Regex("\\d+_Gamer DVR\\.mp4")))
        // The saved file has the server's exact bytes for this clip.
        assertArrayEquals(StubApiServer.mediaBytes("v-1001.mp4", 6000), saved.readBytes())
    }

    @Test
    fun secondDownloadIsRefusedWhileOneRuns() {
        val list = openClips("Velvet Fox", 3)
        shadowOf(tabbed.application).grantPermissions(*storage)
        holdIo()
        list.row(0).findViewById<View>(R.id.buttonSaveGameClip).performClick()
        // The one held task is the clip details fetch.
        waitUntil { heldTasks() == 1 }
        // the clip's details arrive and its file transfer is held
        releaseIo(keepHolding = true)
        // One held task again means the details ran and the file transfer is now queued.
        waitUntil { heldTasks() == 1 }
        // The second row is refused while the first transfer is still held.
        list.row(1).findViewById<View>(R.id.buttonSaveGameClip).performClick()
        assertEquals("GameClip download already in progress...", toast())
        releaseIo()
        waitUntil { toast() == "Successfully saved gameclip to your photo library." }
        // Only the first clip was written.
        assertEquals(1, clipsFolder().listFiles()!!.size)
    }
}
