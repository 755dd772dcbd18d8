/*
 * Shows one game clip as a card built as a custom ConstraintLayout. Setup runs in a fixed order:
 * it inflates the item layout, rounds the image, then colours text and buttons from theme
 * attributes. setupForGameClip then fills in the thumbnail through Picasso, the game name and how
 * long ago the clip was created. Three show/hide pairs drive the save, share and edit buttons.
 * Each show call reveals a spinner, blanks the button label by setting its text size to 0 and
 * disables the button. Each hide call undoes this.
 */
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
import uk.velvavan.XboxDVR.clips.model.GameClip
import uk.velvavan.XboxDVR.common.extensions.getThemeColor
import uk.velvavan.XboxDVR.common.extensions.timeSinceDate
import uk.velvavan.XboxDVR.common.view.RoundedButton

class GameClipViewItem @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle) {

    /**
     * Holds the clip last passed to setupForGameClip and stays null until then.
     */
    private var gameClip: GameClip? = null

    /**
     * The same size is used when theming the buttons and when a hide call restores a label that
     * was blanked to 0.
     */
    private val buttonTextSize = 12f

    init {
        // Passing this as root attaches the inflated children to this item, so every findViewById
        // below searches them.
        LayoutInflater.from(context).inflate(R.layout.view_gameclip_item, this)

        val image: ImageView = findViewById(R.id.imageViewGameClip)
        // Clips drawing to the view's outline, so the loaded picture takes the shape of its
        // background.
        image.setClipToOutline(true)

        // Must come after inflation, because applyTheme looks up the inflated child views.
        applyTheme()
    }

    private fun applyTheme() {
        // Each colour is resolved from a theme attribute through the context, so the item follows
        // the active theme.
        this.context?.let { ctx ->
            setBackgroundColor(ctx.getThemeColor(R.attr.backgrounds))
            findViewById<TextView?>(R.id.textViewGameName)?.setTextColor(ctx.getThemeColor(R.attr.text))
            findViewById<ImageView>(R.id.imageViewGameClip)?.background?.setTint(ctx.getThemeColor(R.attr.backgroundsSecondary))

            // Save button
            findViewById<RoundedButton?>(R.id.buttonSaveGameClip)?.setTextSize(buttonTextSize)
            findViewById<RoundedButton?>(R.id.buttonSaveGameClip)?.setTextColor(ctx.getThemeColor(R.attr.brandPrimary))
            findViewById<RoundedButton?>(R.id.buttonSaveGameClip)?.background?.setTint(ctx.getThemeColor(R.attr.backgroundsSecondary))

            // Edit button
            findViewById<RoundedButton?>(R.id.buttonEditGameClip)?.setTextSize(buttonTextSize)
            findViewById<RoundedButton?>(R.id.buttonEditGameClip)?.setTextColor(ctx.getThemeColor(R.attr.brandPrimary))
            findViewById<RoundedButton?>(R.id.buttonEditGameClip)?.background?.setTint(ctx.getThemeColor(R.attr.backgroundsSecondary))

            // Share button
            findViewById<RoundedButton?>(R.id.buttonShareGameClip)?.setTextSize(buttonTextSize)
            findViewById<RoundedButton?>(R.id.buttonShareGameClip)?.setTextColor(ctx.getThemeColor(R.attr.brandPrimary))
            findViewById<RoundedButton?>(R.id.buttonShareGameClip)?.background?.setTint(ctx.getThemeColor(R.attr.backgroundsSecondary))
        }
    }

    /**
     * Can be called again on a reused item: the image, title and date text are all overwritten
     * with the new clip's values.
     */
    fun setupForGameClip(gameClip: GameClip) {
        this.gameClip = gameClip

        // Use Picasso to load the image
        Picasso.get().load(gameClip.bigImageUrl).into(findViewById<ImageView>(R.id.imageViewGameClip))

        // Add the game name to the title field
        findViewById<TextView?>(R.id.textViewGameName)?.text = gameClip.gameName
        // Centres the game name horizontally within its text view.
        findViewById<TextView?>(R.id.textViewGameName)?.gravity = Gravity.CENTER_HORIZONTAL

        // Calculate the relative time since the clip was created
        val createdSince = gameClip.createdAt?.let {
            it.timeSinceDate()
        }

        // If createdAt is null, createdSince is null too. The text is then cleared instead of
        // keeping an earlier clip's date, and the view is still made visible.
        findViewById<TextView?>(R.id.textViewCreatedAt)?.text = createdSince
        findViewById<TextView?>(R.id.textViewCreatedAt)?.visibility = View.VISIBLE
    }

    /**
     * Text size 0 hides the label under the spinner, and disabling the button blocks repeat taps
     * until hideDownloadProgress. These lookups are not nullable, so they throw if the layout
     * lacks these IDs.
     */
    fun showDownloadProgress() {
        findViewById<ProgressBar>(R.id.progressBarDownloadGameClip).visibility = View.VISIBLE
        findViewById<RoundedButton>(R.id.buttonSaveGameClip).textSize = 0.0f
        findViewById<RoundedButton>(R.id.buttonSaveGameClip).isEnabled = false
    }

    /**
     * GONE takes the spinner out of layout, and the label returns at buttonTextSize.
     */
    fun hideDownloadProgress() {
        findViewById<ProgressBar>(R.id.progressBarDownloadGameClip).visibility = View.GONE
        findViewById<RoundedButton>(R.id.buttonSaveGameClip).textSize = buttonTextSize
        findViewById<RoundedButton>(R.id.buttonSaveGameClip).isEnabled = true
    }

    /**
     * Same pattern as showDownloadProgress, applied to the share button and its spinner.
     */
    fun showShareProgress() {
        findViewById<ProgressBar>(R.id.progressBarShareGameClip).visibility = View.VISIBLE
        findViewById<RoundedButton>(R.id.buttonShareGameClip).textSize = 0.0f
        findViewById<RoundedButton>(R.id.buttonShareGameClip).isEnabled = false
    }

    fun hideShareProgress() {
        findViewById<ProgressBar>(R.id.progressBarShareGameClip).visibility = View.GONE
        findViewById<RoundedButton>(R.id.buttonShareGameClip).textSize = buttonTextSize
        findViewById<RoundedButton>(R.id.buttonShareGameClip).isEnabled = true
    }

    /**
     * Same pattern again, applied to the edit button and its spinner.
     */
    fun showEditProgress() {
        findViewById<ProgressBar>(R.id.progressBarEditGameClip).visibility = View.VISIBLE
        findViewById<RoundedButton>(R.id.buttonEditGameClip).textSize = 0.0f
        findViewById<RoundedButton>(R.id.buttonEditGameClip).isEnabled = false
    }

    fun hideEditProgress() {
        findViewById<ProgressBar>(R.id.progressBarEditGameClip).visibility = View.GONE
        findViewById<RoundedButton>(R.id.buttonEditGameClip).textSize = buttonTextSize
        findViewById<RoundedButton>(R.id.buttonEditGameClip).isEnabled = true
    }
}
