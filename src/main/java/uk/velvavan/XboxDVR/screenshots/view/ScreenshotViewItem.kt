/*
 * Card view for one screenshot, with an image button, game title, relative date and two rounded
 * buttons that each have a progress bar. Construction inflates the layout and applies theme
 * colours once; setupForScreenshot then fills in the content. Each show/hide progress pair swaps a
 * button's label for its spinner and turns the button off or back on. The primary and secondary
 * pairs are independent, so callers must match every show with its own hide.
 */
package uk.velvavan.XboxDVR.screenshots.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.squareup.picasso.Picasso
import uk.velvavan.XboxDVR.R
import uk.velvavan.XboxDVR.common.extensions.timeSinceDate
import uk.velvavan.XboxDVR.common.extensions.getThemeColor
import uk.velvavan.XboxDVR.common.view.RoundedButton
import uk.velvavan.XboxDVR.screenshots.model.Screenshot

/** A view that displays a single screenshot */
class ScreenshotViewItem @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Last screenshot passed to setupForScreenshot; null until the first call.
     */
    private var screenshot: Screenshot? = null
    /**
     * Label size in sp, set by applyTheme and restored by the hide methods after a show method
     * sets it to 0.
     */
    private val textSize = 12f

    /**
     * Inflation must come first: every findViewById below and in applyTheme looks up children of
     * this layout. The clip call has no null check, so it throws if the layout lacks the image
     * button.
     */
    init {
        // Load our xml inside of this ConstraintLayout
        LayoutInflater.from(context).inflate(R.layout.view_screenshot_item, this)

        // We have to clip the image to be rounded
        findViewById<ImageButton>(R.id.imageButtonScreenshot).clipToOutline = true

        // Set our static theme
        applyTheme()
    }

    /** Apply theme colours and text sizes */
    private fun applyTheme() {
        // View context is normally non-null, so this early return guards only the theme lookups
        // that follow.
        val ctx = context ?: return

        setBackgroundColor(ctx.getThemeColor(R.attr.backgrounds))
        findViewById<TextView>(R.id.textViewGame)?.setTextColor(ctx.getThemeColor(R.attr.text))

        // Both buttons below get this same secondary tint, so the image and buttons share one
        // surface colour.
        findViewById<ImageButton>(R.id.imageButtonScreenshot)?.background?.setTint(ctx.getThemeColor(R.attr.backgroundsSecondary))

        findViewById<RoundedButton>(R.id.roundedButtonPrimary)?.setTextSize(textSize)
        findViewById<RoundedButton>(R.id.roundedButtonPrimary)?.setTextColor(ctx.getThemeColor(R.attr.brandPrimary))
        findViewById<RoundedButton>(R.id.roundedButtonPrimary)?.background?.setTint(ctx.getThemeColor(R.attr.backgroundsSecondary))

        findViewById<RoundedButton>(R.id.roundedButtonSecondary)?.setTextSize(textSize)
        findViewById<RoundedButton>(R.id.roundedButtonSecondary)?.setTextColor(ctx.getThemeColor(R.attr.brandPrimary))
        findViewById<RoundedButton>(R.id.roundedButtonSecondary)?.background?.setTint(ctx.getThemeColor(R.attr.backgroundsSecondary))
    }

    /** Set the displayed screenshot to be [screenshot] */
    fun setupForScreenshot(screenshot: Screenshot) {
        // Stored before loading so later calls can tell which screenshot the card shows.
        this.screenshot = screenshot

        // Load our image
        Picasso.get()
                .load(screenshot.big_image_url)
                .into(findViewById<ImageButton>(R.id.imageButtonScreenshot))

        findViewById<TextView>(R.id.textViewGame)?.text = screenshot.game
        findViewById<TextView>(R.id.textViewGame)?.gravity = Gravity.CENTER_HORIZONTAL
        // The date is set and shown only when created_at exists and timeSinceDate returns text.
        // Otherwise the date view keeps its text and visibility from the layout or an earlier
        // call.
        screenshot.created_at?.timeSinceDate()?.let {
            findViewById<TextView>(R.id.textViewDate)?.text = it
            findViewById<TextView>(R.id.textViewDate)?.visibility = View.VISIBLE
        }
    }

    /** Show a loading progress bar */
    fun showProgress() {
        // Setting the label size to 0 hides the text under the spinner while keeping the button on
        // screen. Disabling it blocks repeat taps during the operation.
        findViewById<ProgressBar>(R.id.progressBarPrimary)?.visibility = View.VISIBLE
        findViewById<RoundedButton>(R.id.roundedButtonPrimary)?.setTextSize(0f)
        findViewById<RoundedButton>(R.id.roundedButtonPrimary)?.isEnabled = false
    }

    /** Hide the loading progress bar */
    fun hideProgress() {
        // GONE removes the spinner from layout, and the label returns at textSize, for example
        // 12f.
        findViewById<ProgressBar>(R.id.progressBarPrimary)?.visibility = View.GONE
        findViewById<RoundedButton>(R.id.roundedButtonPrimary)?.setTextSize(textSize)
        findViewById<RoundedButton>(R.id.roundedButtonPrimary)?.isEnabled = true
    }

    /** Show a secondary loading progress bar */
    fun showSecondaryProgress() {
        // Same as showProgress, but for the secondary button and its own spinner.
        findViewById<ProgressBar>(R.id.progressBarSecondary)?.visibility = View.VISIBLE
        findViewById<RoundedButton>(R.id.roundedButtonSecondary)?.setTextSize(0f)
        findViewById<RoundedButton>(R.id.roundedButtonSecondary)?.isEnabled = false
    }

    /** Hide the secondary loading progress bar */
    fun hideSecondaryProgress() {
        findViewById<ProgressBar>(R.id.progressBarSecondary)?.visibility = View.GONE
        findViewById<RoundedButton>(R.id.roundedButtonSecondary)?.setTextSize(textSize)
        findViewById<RoundedButton>(R.id.roundedButtonSecondary)?.isEnabled = true
    }
}
