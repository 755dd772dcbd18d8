/*
 * Shows a gamer's achievements for one game as a themed, sortable and refreshable list. onCreate
 * reads the gamer and the game from the launching Intent and builds an AchievementsPresenter with
 * a repository. It then starts the presenter, and from then on the presenter drives the screen
 * through the View callbacks below. User actions flow back the other way: close, refresh, sort
 * changes and item taps are all forwarded to the presenter. Opening an item starts
 * FullscreenImageActivity with the achievement and gamertag as extras.
 */
package uk.velvavan.XboxDVR.achievements

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.joanzapata.iconify.IconDrawable
import com.joanzapata.iconify.fonts.FontAwesomeIcons

import kotlinx.android.synthetic.main.activity_achievements.*

import uk.velvavan.XboxDVR.R
import uk.velvavan.XboxDVR.achievements.model.Achievement
import uk.velvavan.XboxDVR.common.extensions.getThemeColor
import uk.velvavan.XboxDVR.fullscreenImage.FullscreenImageActivity
import uk.velvavan.XboxDVR.gamesList.model.Game
import uk.velvavan.XboxDVR.gamer.Gamer
import uk.velvavan.XboxDVR.data.AppSchedulerProvider
import uk.velvavan.XboxDVR.userPreferences.theme.ThemeManager

class AchievementsActivity : AppCompatActivity(), AchievementsPresenter.View {

    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private lateinit var presenter: AchievementsPresenter


    /**
     * setTheme must run before setContentView, or the inflated views would resolve theme
     * attributes against the default theme.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val theme = ThemeManager(this)
        setTheme(theme.getThemeResId())
        setContentView(R.layout.activity_achievements)

        // Precondition: the Intent must carry both extras. A missing extra gives null, and the
        // non-null casts here and below then throw.
        val gamer = this.intent.extras?.getSerializable("uk.velvavan.XboxDVRextra.current_gamer") as Gamer
        val game = this.intent.extras?.get("uk.velvavan.XboxDVRextra.current_game") as Game
        // The activity is passed twice, as the first and the last constructor argument.
        presenter = AchievementsPresenter(
                this,
                AchievementsRepositoryImpl(AppSchedulerProvider()),
                gamer,
                game,
                this
        )

        // Called only after the presenter exists, because the View callbacks it triggers reach
        // back into the presenter field.
        presenter.start()

        firebaseAnalytics = Firebase.analytics
        firebaseAnalytics.logEvent("Achievements", null)
    }

    override fun hideListAndBindClose() {
        // Close is routed through the presenter rather than calling finish directly.
        gramLayout?.visibility = View.GONE
        sortBackButton?.setOnClickListener { presenter.closeScreen() }
    }

    override fun applyThemeColors() {
        sortBackButton?.setImageDrawable(IconDrawable(this, FontAwesomeIcons.fa_times).colorRes(R.color.white))
        // getThemeColor turns a theme attribute into a color, so the tints follow whichever theme
        // was applied in onCreate.
        gramWrapper?.background?.setTint(getThemeColor(R.attr.backgrounds))
        achievementCount?.setTextColor(getThemeColor(R.attr.textSubtitle))
        gramerName?.setTextColor(getThemeColor(R.attr.textSubtitle))
        sortBar?.background?.setTint(getThemeColor(R.attr.backgroundsSecondary))
        emptyView?.setTextColor(getThemeColor(R.attr.textSubtitle))
    }

    override fun bindRefresh() {
        gramWrapper?.setOnRefreshListener { presenter.refresh() }
    }

    override fun bindListeners() {
        gramerName?.setOnClickListener { presenter.showSortOptions() }
        // Each option the picker emits is handed to the presenter, which decides how to re-sort.
        sortPicker?.onChangeListener?.subscribe { option -> presenter.setSortOption(option) }

    }

    override fun showLoadingIndicator() {
        loadingSpinner?.visibility = View.VISIBLE
    }

    override fun hideLoadingIndicator() {
        loadingSpinner?.visibility = View.GONE
    }

    override fun showEmptyState() {
        emptyView?.visibility = View.VISIBLE
    }

    /**
     * This is the swipe-to-refresh indicator, separate from loadingSpinner, which
     * show/hideLoadingIndicator toggle.
     */
    override fun setLoading(loading: Boolean) {
        gramWrapper?.isRefreshing = loading
    }

    override fun setSortOptions(sortOptions: List<String>) {
        sortPicker?.setItems(sortOptions)
        sortPicker?.visibility = View.VISIBLE
    }

    override fun showAchievementList(achievements: List<Achievement>) {
        // Each call replaces the layout manager and the adapter, so a re-sorted or refreshed list
        // gets a fresh adapter with its own click subscription.
        recyclerView?.apply {
            layoutManager = LinearLayoutManager(context)
            // toMutableList copies the list, so later changes to the presenter's list do not reach
            // the adapter.
            adapter = AchievementsAdapter(achievements.toMutableList()).apply {
                clickSubject.subscribe { presenter.openAchievement(it) }
            }
        }
        // Shows the list and hides the empty view, undoing showEmptyState.
        gramLayout?.visibility = View.VISIBLE
        emptyView?.visibility = View.GONE
    }

    override fun openAchievementDetail(achievement: Achievement, gamertag: String) {
        val intent = Intent(this, FullscreenImageActivity::class.java)
        // Achievement must implement Serializable, or putExtra's Serializable overload cannot be
        // used.
        intent.putExtra("uk.velvavan.XboxDVRextra.achievement", achievement)
        // The gamertag travels under its own key, beside the achievement.
        intent.putExtra("extra.gamertag", gamertag)
        startActivity(intent)
    }

    override fun showMessage(message: String, duration: Int) {
        // duration is handed straight to Toast, so callers pass Toast.LENGTH_SHORT or
        // Toast.LENGTH_LONG.
        Toast.makeText(this, message, duration).show()
    }

    override fun closeScreen() {
        finish()
    }

    companion object
}
