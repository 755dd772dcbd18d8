/*
 * The share button opens a dialog with two choices. The positive button copies the clip's web link
 * to the clipboard and shows a toast. The negative button downloads the clip into the cache and
 * sends it through a chooser as a video content URI from the app's FileProvider. The first dialog
 * is passed as previous, so the second tap waits for its own dialog.
 */
package uk.velvavan.XboxDVR.clips

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.view.View
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import uk.velvavan.XboxDVR.R
import uk.velvavan.XboxDVR.stubserver.StubApiServer

class ClipsShareTest : ClipsTestBase() {

    @Test
    fun shareCopiesTheLinkOrSharesTheDownloadedFile() {
        val list = openClips("Velvet Fox", 3)
        list.row(0).findViewById<View>(R.id.buttonShareGameClip).performClick()
        tapDialogButton(DialogInterface.BUTTON_POSITIVE, "Copy link")
        val clipboard = tabbed.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copy happens after the dialog closes, so the test waits for the clipboard.
        waitUntil { clipboard.hasPrimaryClip() }
        assertEquals("https://videos.example/gamer/Velvet-Fox/video/v-1001/scid-1001",
                clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(tabbed.getString(R.string.copied_to_clipboard), toast())

        // Kept so the next tapDialogButton waits for a new dialog and does not tap this one again.
        val first = ShadowDialog.getLatestDialog()
        list.row(0).findViewById<View>(R.id.buttonShareGameClip).performClick()
        tapDialogButton(DialogInterface.BUTTON_NEGATIVE, "Share file", first)
        val uri = sharedUri(tabbed, "video/*")
        // The file is served from the app's cache folder under a fixed name.
        assertEquals("content://uk.velvavan.XboxDVR.common.XboxDVRFileProvider/cache/tmp_gameclip.mp4", uri.toString())
        // Reading through the content resolver returns the same bytes the server sent.
        assertArrayEquals(StubApiServer.mediaBytes("v-1001.mp4", 6000), tabbed.contentResolver.openInputStream(uri)!!.readBytes())
        // The share spinner is hidden once the chooser starts.
        assertEquals(View.GONE, list.row(0).findViewById<View>(R.id.progressBarShareGameClip).visibility)
    }
}
