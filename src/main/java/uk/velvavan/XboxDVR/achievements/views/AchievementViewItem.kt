/*
 * Renders one Achievement as a row: it inflates its layout, applies theme colours once at
 * construction, then binds icon, texts, progress label and gamerscore badge on each
 * setupForAchievement call. The progress state decides what the shared achievementInProgress label
 * shows (a percentage, nothing, or time since unlock) and how dim the icon is. Views are fetched
 * through small findViewById helpers, and their nullable results are used with safe calls, so a
 * missing view is skipped.
 */
package uk.velvavan.XboxDVR.achievements.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.api.achievements.model.ProgressState
import app.api.achievements.model.RewardType
import app.api.achievements.model.completionPercentage
import com.squareup.picasso.Picasso
import uk.velvavan.XboxDVR.R
import uk.velvavan.XboxDVR.achievements.model.Achievement
import uk.velvavan.XboxDVR.common.extensions.timeSinceDate
import uk.velvavan.XboxDVR.common.extensions.getThemeColor

class AchievementViewItem @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    private var achievement: Achievement? = null

    init {
        // Inflates into this view itself, so the child ids below are found by findViewById on this
        // layout.
        LayoutInflater.from(context).inflate(R.layout.view_achievement_item, this)

        // Clipping to the outline gives the loaded image the shape of the icon's background
        // drawable.
        getImageView(R.id.achievementIcon)?.setClipToOutline(true)

        applyTheme()
    }

    /**
     * Colours come from theme attributes via getThemeColor, so the row follows whichever theme its
     * context carries.
     */
    private fun applyTheme() {
        this.context?.let {
            setBackgroundColor(it.getThemeColor(R.attr.backgrounds))

            getImageView(R.id.achievementIcon)?.run {
                background?.setTint(it.getThemeColor(R.attr.backgroundsSecondary))
            }

            getLinearLayout(R.id.achievementIconMask)
                    ?.setBackgroundColor(it.getThemeColor(R.attr.backgroundsSecondary))

            getAppCompatTextView(R.id.achievementTitle)
                    ?.setTextColor(it.getThemeColor(R.attr.text))
            getAppCompatTextView(R.id.achievementDescription)
                    ?.setTextColor(it.getThemeColor(R.attr.textSubtitle))

            getTextView(R.id.achievementInProgress)?.setTextColor( ContextCompat.getColor(it, R.color.white))
            getTextView(R.id.achievementGamerscore)?.setTextColor( ContextCompat.getColor(it, R.color.white))
        }
    }

    fun setupForAchievement(achievement: Achievement) {
        this.achievement = achievement

        // Expects at least one media asset: first() throws NoSuchElementException on an empty
        // list.
        Picasso.get()
                .load(achievement.mediaAssets.first().url)
                .into(
                        getImageView(R.id.achievementIcon)
                )

        getAppCompatTextView(R.id.achievementTitle)?.text = achievement.name
        getAppCompatTextView(R.id.achievementDescription)?.text = achievement.description

        when (achievement.progressState) {
            ProgressState.IN_PROGRESS -> {
                // Only the first requirement drives the label; with none, the label keeps its
                // earlier text and visibility.
                achievement.progression.requirements.firstOrNull()?.let {
                    getTextView(R.id.achievementInProgress)?.run {
                        // The percentage is truncated, not rounded: a completion of 42.7 shows as
                        // "42%".
                        text = String.format("%d%s", (it.completionPercentage().toInt()), "%")
                        visibility = View.VISIBLE
                    }
                }
                // In-progress and not-started achievements dim the icon to half opacity, and the
                // achieved branch restores full opacity, so a reused row never keeps an old alpha.
                getImageView(R.id.achievementIcon)?.alpha = 0.5f
            }
            ProgressState.NOT_STARTED -> {
                getTextView(R.id.achievementInProgress)?.run {
                    visibility = View.GONE
                }
                getImageView(R.id.achievementIcon)?.alpha = 0.5f
            }
            ProgressState.ACHIEVED -> {
                // The date label shows the time since the unlock.
                achievement.progression.timeUnlocked.timeSinceDate().let { date ->
                    getTextView(R.id.achievementInProgress)?.apply {
                        // The label used for the percentage now holds the time-since-unlock text.
                        text = date
                    }
                    getTextView(R.id.achievementInProgress)?.apply {
                        visibility = View.VISIBLE
                    }
                }
                getImageView(R.id.achievementIcon)?.alpha = 1.0f
            }
        }

        // Showing value corresponding to gamerscore only
        achievement.rewards.firstOrNull { it.type == RewardType.GAMERSCORE }
                ?.let { reward ->
                    getTextView(R.id.achievementGamerscore)?.run {
                        // A reward value of 50 renders as "50 G".
                        text = String.format("%s %s", reward.value, "G")
                        visibility = View.VISIBLE
                    }
                } ?: run {
            // Reached when no reward has type GAMERSCORE, or when the gamerscore view lookup
            // itself returns null.
            getTextView(R.id.achievementGamerscore)?.apply {
                visibility = View.GONE
            }
        }
    }

    private fun getImageView(id: Int) = findViewById<ImageView>(id)
    private fun getLinearLayout(id: Int) = findViewById<LinearLayout>(id)
    private fun getTextView(id: Int) = findViewById<TextView>(id)
    private fun getAppCompatTextView(id: Int) = findViewById<AppCompatTextView>(id)
}
