/*
 * Builds a themed list row that shows one Game's name, achievement count, gamerscore and
 * completion. The constructor inflates the row layout into itself and then colours the background
 * and the four text views from theme attributes. setupForGame fills those same views from the
 * Game's values. Each findViewById uses a safe call, so a view missing from the layout is skipped
 * rather than failing.
 */
package uk.velvavan.XboxDVR.gamesList.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import uk.velvavan.XboxDVR.R
import uk.velvavan.XboxDVR.common.extensions.getThemeColor
import uk.velvavan.XboxDVR.gamesList.model.Game
import uk.velvavan.XboxDVR.gamesList.model.completionPercentage

class GameViewItem @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private var game: Game? = null

    init {
        // Inflating must come first, because applyThemeColors looks up the child views that this
        // step adds.
        LayoutInflater.from(context).inflate(R.layout.view_game_item, this)
        applyThemeColors()
    }

    private fun applyThemeColors() = context?.let { context ->
        this.setBackgroundColor(context.getThemeColor(R.attr.backgrounds))
        this.findViewById<AppCompatTextView>(R.id.title)?.setTextColor(context.getThemeColor(R.attr.text))
        this.findViewById<AppCompatTextView>(R.id.achievements)?.setTextColor(context.getThemeColor(R.attr.textSubtitle))
        this.findViewById<AppCompatTextView>(R.id.gamerscore)?.setTextColor(context.getThemeColor(R.attr.textSubtitle))
        this.findViewById<AppCompatTextView>(R.id.completion)?.setTextColor(context.getThemeColor(R.attr.textSubtitle))
    }

    fun setupForGame(game: Game) {
        this.game = game
        this.findViewById<AppCompatTextView>(R.id.title)?.text = game.name
        // For example, 12 earned gives "12 " followed by the achievements string resource.
        this.findViewById<AppCompatTextView>(R.id.achievements)?.text = String.format(
                "%d %s",
                game.earnedAchievments,
                context.getString(R.string.title_activity_achievements)
        )
        // For example, 250 and 1000 give "250 / 1000  G", with two spaces before G because " G"
        // already starts with one.
        this.findViewById<AppCompatTextView>(R.id.gamerscore)?.text = String.format(
                "%d %s %d %s",
                game.currentGamerscore,
                "/",
                game.maxGamerscore,
                " G"
        )
        // toInt truncates, so 99.9 shows as "99%". A NaN from 0 of 0 becomes 0, which shows "0%".
        this.findViewById<AppCompatTextView>(R.id.completion)?.text = String.format(
                "%d%s",
                game.completionPercentage().toInt(),
                "%"
        )
    }

}
