/*
 * Plays one game clip in a player with an ad banner. onCreate reads the clip and gamertag extras
 * and hands them to ClipsPresenter, whose start logs the screen, asks for an ad and refreshes the
 * clip. The presenter then calls back either playVideo with the fresh source URL or showError.
 * playVideo builds the player, which onPause pauses and onDestroy releases along with the
 * presenter's pending refresh. The spinner shown at creation stays up until the player first
 * reports it is ready.
 */
package uk.velvavan.XboxDVR.clips

import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.doubleclick.PublisherAdView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import uk.velvavan.XboxDVR.R
import uk.velvavan.XboxDVR.clips.model.GameClip

class ClipsPlayerActivity : AppCompatActivity(), ClipsPresenter.ClipsView {

    /**
     * Assigned again on each logScreen call rather than once in onCreate.
     */
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private lateinit var presenter: ClipsPresenter
    /**
     * Null until playVideo gets a non-null URL; each use goes through ?. so pausing or destroying
     * before then does nothing to it.
     */
    private var player: SimpleExoPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clips_player)

        // The cast throws if the clip extra is missing or is not a GameClip. A missing gamertag
        // also fails, because ClipsPresenter takes a non-null String. Callers must set both
        // extras.
        val gameClip = intent.getSerializableExtra(GAME_CLIP_EXTRA_KEY) as GameClip
        val gamertag = intent.getStringExtra(GAMERTAG_EXTRA_KEY)!!

        presenter = ClipsPresenter(this, this, gameClip, gamertag)
        presenter.start()

        // Only the ready callback in playVideo hides this spinner.
        findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE

        // Cleared again in onDestroy, so the screen stays on only while this page exists.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onPause() {
        super.onPause()

        // Pauses but keeps the player and its position; the player is released only in onDestroy.
        player?.playWhenReady = false
    }

    override fun logScreen(name: String) {
        firebaseAnalytics = Firebase.analytics
        firebaseAnalytics.logEvent(name, null)
    }

    override fun loadAd() {
        val adRequest = PublisherAdRequest.Builder().build()
        findViewById<PublisherAdView>(R.id.adView).loadAd(adRequest)
    }

    /**
     * Called by the presenter when the refresh succeeds; a null source ends in a toast and no
     * player is built.
     */
    override fun playVideo(videoUrl: String?) {

        if (videoUrl == null) {
            showError("Video source was not found. Please try again in a few minutes")
            return
        }

        val video = Uri.parse(videoUrl)

        // Util.getUserAgent builds the user agent string from the given "Gamer DVR" name.
        val dataSourceFactory = DefaultDataSourceFactory(this, Util.getUserAgent(this, "Gamer DVR"))
        // An extractor source reads a single progressive file straight from the URI.
        val videoSource = ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(video)

        // A new player is made on each call and kept in the field so onPause and onDestroy can
        // reach it.
        player = ExoPlayerFactory.newSimpleInstance(this)
        val playerView = findViewById<PlayerView>(R.id.playerViewElriVio)
        playerView.player = player
        // Only STATE_READY is handled; buffering, ended and idle states are ignored.
        player?.addListener(object : Player.EventListener {

            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                when (playbackState) {
                    Player.STATE_READY -> {
                        // The player is able to immediately play from its current position. The player will be playing if getPlayWhenReady() is true, and paused otherwise.
                        findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                    }
                }
            }
        })
        // prepare starts loading, and playWhenReady set to true makes playback begin once enough
        // is buffered.
        player?.prepare(videoSource)
        player?.playWhenReady = true
    }

    override fun showError(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Android calls this only when the activity handles configuration changes itself. The ad
     * banner is hidden in landscape and shown in portrait.
     */
    public override fun onConfigurationChanged(newConfig: Configuration) {
        findViewById<PublisherAdView>(R.id.adView)?.visibility = if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            View.GONE
        } else {
            View.VISIBLE
        }

        super.onConfigurationChanged(newConfig)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing the refresh stops a late playVideo or showError from reaching a destroyed
        // activity.
        presenter.release()
        player?.release()

        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    companion object {
        /**
         * Callers must put the extras under these exact keys, since onCreate reads them back with
         * them.
         */
        const val GAME_CLIP_EXTRA_KEY = "uk.velvavan.XboxDVRextra.gameclip"

        const val GAMERTAG_EXTRA_KEY = "uk.velvavan.XboxDVRextra.gamertag"
    }
}
