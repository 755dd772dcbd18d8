/*
 * The edit button on the second clip opens a dialog. Share sends a trimmed file through the
 * chooser, and Save writes it to the Pictures folder. Both paths must produce the same 3000 bytes
 * the server gives for that clip. The first dialog is passed as previous, so the second tap waits
 * for the new dialog.
 */
package uk.velvavan.XboxDVR.clips

import android.content.DialogInterface
import android.view.View
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import uk.velvavan.XboxDVR.R
import uk.velvavan.XboxDVR.stubserver.StubApiServer

class ClipsTrimTest : ClipsTestBase() {

    @Test
    fun trimmedClipIsSharedOrSaved() {
        val list = openClips("Velvet Fox", 3)
        // The expected content for both the shared and the saved file.
        val bytes = StubApiServer.mediaBytes("v-1002.mp4", 3000)
        list.row(1).findViewById<View>(R.id.buttonEditGameClip).performClick()
        tapDialogButton(DialogInterface.BUTTON_POSITIVE, "Share")
        val uri = sharedUri(tabbed, "video/*")
        // The trimmed file has its own cache name, separate from the plain share file.
        assertEquals("content://uk.velvavan.XboxDVR.common.XboxDVRFileProvider/cache/trimmed_tmp_gameclip.mp4", uri.toString())
        assertArrayEquals(bytes, tabbed.contentResolver.openInputStream(uri)!!.readBytes())
        // The edit spinner is hidden once the chooser starts.
        assertEquals(View.GONE, list.row(1).findViewById<View>(R.id.progressBarEditGameClip).visibility)

        val first = ShadowDialog.getLatestDialog()
        list.row(1).findViewById<View>(R.id.buttonEditGameClip).performClick()
        tapDialogButton(DialogInterface.BUTTON_NEGATIVE, "Save", first)
        waitUntil { toast() == "Successfully saved gameclip to your photo library." }
        // The folder must hold just this one saved file.
        assertArrayEquals(bytes, clipsFolder().listFiles()!!.single().readBytes())
    }
}
