/*
 * Opens ClipsPlayerActivity from a clip row and follows the player through the activity's
 * lifecycle. The first test checks that the player takes its media URL from the refreshed clip
 * details and plays. It then checks that pausing stops playback and that stop plus destroy leave
 * the player idle with no source. A clip whose refreshed details carry no source gets a toast and
 * no player. Leaving the activity before the details arrive means no player is ever built.
 */
package uk.velvavan.XboxDVR.clips

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import uk.velvavan.XboxDVR.R

class ClipsPlayerTest : ClipsTestBase() {

    /**
     * Taps the thumbnail, checks the intent and builds the activity through setup. It returns the
     * controller so tests can drive pause, stop and destroy themselves.
     */
    private fun play(list: RecyclerView, position: Int): ActivityController<ClipsPlayerActivity> {
        list.row(position).findViewById<View>(R.id.imageViewGameClip).performClick()
        val intent = shadowOf(tabbed).nextStartedActivity
        assertEquals(ClipsPlayerActivity::class.java.name, intent.component?.className)
        assertEquals("Velvet Fox", intent.getStringExtra(ClipsPlayerActivity.GAMERTAG_EXTRA_KEY))
        return Robolectric.buildActivity(ClipsPlayerActivity::class.java, intent).setup()
    }

    @Test
    fun playsTheRefreshedSourceUntilPausedAndReleased() {
        val list = openClips("Velvet Fox", 3)
        val controller = play(list, 0)
        val activity = controller.get()
        val playerView = activity.findViewById<PlayerView>(R.id.playerViewElriVio)
        // The details arrive through io, so the test waits until the player has a media source.
        waitUntil { playerView.player?.mediaSource != null }
        val player = playerView.player!!
        // The source is the API base URL plus the clip's media path, so it comes from the
        // refreshed details.
        assertEquals(System.getProperty("xboxdvr.api.url") + "media/v-1001.mp4", player.mediaSource!!.uri.toString())
        assertTrue(player.playWhenReady)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)

        controller.pause()
        // Pausing the activity clears playWhenReady but keeps the player.
        assertEquals(false, player.playWhenReady)
        controller.stop().destroy()
        // After stop and destroy the player has dropped its source and gone idle.
        assertNull(player.mediaSource)
        assertEquals(Player.STATE_IDLE, player.playbackState)

        // The third clip's refreshed details carry no source
        val sourceless = play(list, 2).get()
        waitUntil { toast() != null }
        assertEquals("Video source was not found. Please try again in a few minutes", toast())
        assertNull(sourceless.findViewById<PlayerView>(R.id.playerViewElriVio).player)
    }

    @Test
    fun leavingBeforeTheClipArrivesBuildsNoPlayer() {
        val list = openClips("Velvet Fox", 3)
        // Holding before the tap keeps the details request queued until after the activity is
        // destroyed.
        holdIo()
        val controller = play(list, 0)
        controller.pause().stop().destroy()
        releaseIo()
        // Gives any late callback a second of looper time. The assertion after it then shows none
        // of them built a player.
        val end = System.currentTimeMillis() + 1000
        waitUntil { System.currentTimeMillis() > end }
        assertNull(controller.get().findViewById<PlayerView>(R.id.playerViewElriVio).player)
    }
}
