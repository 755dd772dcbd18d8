package uk.velvavan.XboxDVR.clips.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.squareup.picasso.Picasso

import uk.velvavan.XboxDVR.R
import uk.velvavan.XboxDVR.ViewIds
import uk.velvavan.XboxDVR.clips.model.GameClip
import uk.velvavan.XboxDVR.common.extensions.getThemeColor
import uk.velvavan.XboxDVR.common.extensions.timeSinceDate
import uk.velvavan.XboxDVR.common.view.RoundedButton

class GameClipViewItem @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle) {

    private var gameClip: GameClip? = null

    private val buttonTextSize = 12f

    init {
        // The layout is attached to this view, so the findViewById calls below search these
        // children.
        LayoutInflater.from(context).inflate(R.layout.view_gameclip_item, this)

        val image: ImageView = findViewById(ViewIds.imageViewGameClip)
        // Clips the image to its background's outline, so loaded thumbnails take the background's
        // shape.
        image.setClipToOutline(true)

        // Must run after inflation because it looks up the inflated children.
        applyTheme()
    }

    private fun applyTheme() {
        // Nullable lookups silently skip views missing from the layout. The show and hide methods
        // below throw instead.
        this.context?.let { theme ->
            setBackgroundColor(theme.getThemeColor(R.attr.backgrounds))
            findViewById<TextView?>(ViewIds.textViewGameName)?.setTextColor(theme.getThemeColor(R.attr.text))
            findViewById<ImageView>(ViewIds.imageViewGameClip)?.background?.setTint(theme.getThemeColor(R.attr.backgroundsSecondary))

            // Save button
            findViewById<RoundedButton?>(ViewIds.buttonSaveGameClip)?.setTextSize(buttonTextSize)
            findViewById<RoundedButton?>(ViewIds.buttonSaveGameClip)?.setTextColor(theme.getThemeColor(R.attr.brandPrimary))
            findViewById<RoundedButton?>(ViewIds.buttonSaveGameClip)?.background?.setTint(theme.getThemeColor(R.attr.backgroundsSecondary))

            // Edit button
            findViewById<RoundedButton?>(ViewIds.buttonEditGameClip)?.setTextSize(buttonTextSize)
            findViewById<RoundedButton?>(ViewIds.buttonEditGameClip)?.setTextColor(theme.getThemeColor(R.attr.brandPrimary))
            findViewById<RoundedButton?>(ViewIds.buttonEditGameClip)?.background?.setTint(theme.getThemeColor(R.attr.backgroundsSecondary))

            // Share button
            findViewById<RoundedButton?>(ViewIds.buttonShareGameClip)?.setTextSize(buttonTextSize)
            findViewById<RoundedButton?>(ViewIds.buttonShareGameClip)?.setTextColor(theme.getThemeColor(R.attr.brandPrimary))
            findViewById<RoundedButton?>(ViewIds.buttonShareGameClip)?.background?.setTint(theme.getThemeColor(R.attr.backgroundsSecondary))
        }
    }

    /**
     * Picasso loads asynchronously. A later call on the same ImageView replaces the pending
     * request, so a reused item won't show the old clip.
     */
    fun setupForGameClip(gameClip: GameClip) {
        this.gameClip = gameClip

        // Use Picasso to load the image
        Picasso.get().load(gameClip.bigImageUrl).into(findViewById<ImageView>(ViewIds.imageViewGameClip))

        // Add the game name to the title field
        findViewById<TextView?>(ViewIds.textViewGameName)?.text = gameClip.gameName
        findViewById<TextView?>(ViewIds.textViewGameName)?.gravity = Gravity.CENTER_HORIZONTAL

        // Calculate the relative time since the clip was created
        val createdSince = gameClip.createdAt?.let {
            it.timeSinceDate()
        }

        findViewById<TextView?>(ViewIds.textViewCreatedAt)?.text = createdSince
        findViewById<TextView?>(ViewIds.textViewCreatedAt)?.visibility = View.VISIBLE
    }

    /**
     * Text size 0 hides the label so the spinner shows over the button. Disabling it blocks repeat
     * taps until hideDownloadProgress.
     */
    fun showDownloadProgress() {
        findViewById<ProgressBar>(ViewIds.progressBarDownloadGameClip).visibility = View.VISIBLE
        findViewById<RoundedButton>(ViewIds.buttonSaveGameClip).textSize = 0.0f
        findViewById<RoundedButton>(ViewIds.buttonSaveGameClip).isEnabled = false
    }

    /**
     * Restores buttonTextSize, the size applyTheme set, so both must use the same value.
     */
    fun hideDownloadProgress() {
        findViewById<ProgressBar>(ViewIds.progressBarDownloadGameClip).visibility = View.GONE
        findViewById<RoundedButton>(ViewIds.buttonSaveGameClip).textSize = buttonTextSize
        findViewById<RoundedButton>(ViewIds.buttonSaveGameClip).isEnabled = true
    }

    /**
     * Same pattern as showDownloadProgress, for the share button.
     */
    fun showShareProgress() {
        findViewById<ProgressBar>(ViewIds.progressBarShareGameClip).visibility = View.VISIBLE
        findViewById<RoundedButton>(ViewIds.buttonShareGameClip).textSize = 0.0f
        findViewById<RoundedButton>(ViewIds.buttonShareGameClip).isEnabled = false
    }

    fun hideShareProgress() {
        findViewById<ProgressBar>(ViewIds.progressBarShareGameClip).visibility = View.GONE
        findViewById<RoundedButton>(ViewIds.buttonShareGameClip).textSize = buttonTextSize
        findViewById<RoundedButton>(ViewIds.buttonShareGameClip).isEnabled = true
    }

    /**
     * Same pattern as showDownloadProgress, for the edit button.
     */
    fun showEditProgress() {
        findViewById<ProgressBar>(ViewIds.progressBarEditGameClip).visibility = View.VISIBLE
        findViewById<RoundedButton>(ViewIds.buttonEditGameClip).textSize = 0.0f
        findViewById<RoundedButton>(ViewIds.buttonEditGameClip).isEnabled = false
    }

    fun hideEditProgress() {
        findViewById<ProgressBar>(ViewIds.progressBarEditGameClip).visibility = View.GONE
        findViewById<RoundedButton>(ViewIds.buttonEditGameClip).textSize = buttonTextSize
        findViewById<RoundedButton>(ViewIds.buttonEditGameClip).isEnabled = true
    }
}
