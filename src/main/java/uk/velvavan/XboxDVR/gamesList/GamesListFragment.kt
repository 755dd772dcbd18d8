/*
 * Lists a gamer's games and acts as the view for GamesListPresenter: the presenter decides what is
 * shown through the view callbacks, and user input (refresh swipes, sort picks, taps and rows
 * being bound) is passed back to it. List state is saved into the fragment's own arguments in
 * onPause and handed to the presenter again in onViewCreated. Selecting a game starts
 * AchievementsActivity with the gamer and the game as extras.
 */
package uk.velvavan.XboxDVR.gamesList

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import io.reactivex.functions.Consumer
import uk.velvavan.XboxDVR.R
import uk.velvavan.XboxDVR.achievements.AchievementsActivity
import uk.velvavan.XboxDVR.common.extensions.getThemeColor
import uk.velvavan.XboxDVR.common.view.PickerView
import uk.velvavan.XboxDVR.gamesList.model.Game
import uk.velvavan.XboxDVR.gamer.Gamer
import uk.velvavan.XboxDVR.data.AppSchedulerProvider

class GamesListFragment : Fragment(),
    GamesListPresenter.GamesListView {

    private var presenter: GamesListPresenter? = null

    companion object {
        fun newInstance(): GamesListFragment = GamesListFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.fragment_games_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The presenter is built only once per fragment instance, so a recreated view reuses the
        // same presenter. The gamer is read from the arguments under the same key that openGame
        // uses for its extra.
        if (presenter == null) {
            presenter = GamesListPresenter(
                this,
                GamesListRepositoryImpl(AppSchedulerProvider()),
                arguments?.getSerializable("uk.velvavan.XboxDVRextra.current_gamer") as Gamer,
                context!!
            )
        }

        // A missing or differently typed state passes null to loadState.
        val state = arguments?.getSerializable("GAMES_LIST_STATE_KEY") as? GamesListPresenter.GamesListState
        presenter?.loadState(state)

        activity?.let {
            Firebase.analytics.logEvent("Games_List", null)
        }
    }

    override fun onPause() {
        super.onPause()
        // Storing the state in the arguments bundle lets the next onViewCreated pass it back to
        // loadState under the same key.
        arguments?.putSerializable("GAMES_LIST_STATE_KEY", presenter?.saveState())
    }

    override fun onResume() {
        super.onResume()
        presenter?.applyThemeColors()
    }

    override fun setLoading(loading: Boolean) {
        view?.findViewById<SwipeRefreshLayout>(R.id.refreshView)?.isRefreshing = loading
    }

    override fun showGames(gamesList: List<Game>) {
        view?.findViewById<RecyclerView>(R.id.recyclerView)?.let { recyclerView ->
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
            // Each call builds a new adapter over a copy of the list and subscribes to that
            // adapter's subjects, so the adapter set here replaces any earlier one on the
            // RecyclerView.
            recyclerView.adapter = GamesListAdapter(gamesList.toMutableList()).let { adapter ->
                adapter.gameClicks.subscribe(Consumer<Game> { game -> selectGame(game) })
                // Each row position that gets bound is passed to the presenter's loadMore as the
                // user scrolls.
                adapter.boundPositions.subscribe(Consumer<Int> { position -> presenter?.loadMore(position) })
                return@let adapter
            }
        }

        view?.findViewById<RelativeLayout>(R.id.listView)?.visibility = View.VISIBLE
        view?.findViewById<TextView>(R.id.emptyView)?.visibility = View.GONE
    }

    private fun selectGame(game: Game) {
        presenter?.openGame(game)
    }

    /**
     * Titles are appended only when the current adapter is a GamesListAdapter; before showGames
     * has set one, they are dropped.
     */
    override fun appendGames(titles: List<Game>) {
        val recyclerView = view?.findViewById<RecyclerView>(R.id.recyclerView)
        val adapter = recyclerView?.adapter

        (adapter as? GamesListAdapter)?.addGames(titles)
    }

    override fun showSortOptions(options: List<String>) {
        view?.findViewById<PickerView>(R.id.sortInput)?.apply {
            setItems(options, true)
        }
        view?.findViewById<PickerView>(R.id.sortInput)?.visibility = View.VISIBLE
    }

    /**
     * Hides only the RecyclerView; the surrounding listView keeps its visibility unless hideList
     * is also called.
     */
    override fun showEmpty() {
        view?.findViewById<RecyclerView>(R.id.recyclerView)?.visibility = View.GONE
        view?.findViewById<TextView>(R.id.emptyView)?.visibility = View.VISIBLE
    }

    override fun showLoadingIndicator() {
        view?.findViewById<ProgressBar>(R.id.loadingSpinner)?.visibility = View.VISIBLE
    }

    override fun hideLoadingIndicator() {
        view?.findViewById<ProgressBar>(R.id.loadingSpinner)?.visibility = View.GONE
    }

    override fun showMessage(message: String, duration: Int) {
        activity?.let { Toast.makeText(it, message, duration).show() }
    }

    /**
     * The gamer extra uses the same key that this fragment reads its own gamer argument from.
     */
    override fun openGame(game: Game, gamer: Gamer) {
        val intent = Intent(activity, AchievementsActivity::class.java)
        intent.putExtra("uk.velvavan.XboxDVRextra.current_gamer", gamer)
        intent.putExtra("uk.velvavan.XboxDVRextra.current_game", game)

        startActivity(intent)
    }

    override fun hideList() {
        view?.findViewById<RelativeLayout>(R.id.listView)?.visibility = View.GONE
    }

    /**
     * Colors are read from theme attributes on each resume, so the labels, the spinner background
     * and the empty text follow the current theme.
     */
    override fun applyThemeColors() {
        context?.let { context ->
            view?.findViewById<TextView>(R.id.loadMoreLabel)?.setTextColor(context.getThemeColor(R.attr.textSubtitle))
            view?.findViewById<TextView>(R.id.sortLabel)?.setTextColor(context.getThemeColor(R.attr.textSubtitle))
            view?.findViewById<ConstraintLayout>(R.id.loadMoreSpinner)?.background?.setTint(context.getThemeColor(R.attr.backgroundsSecondary))
            view?.findViewById<TextView>(R.id.emptyView)?.setTextColor(context.getThemeColor(R.attr.textSubtitle))
        }
    }

    /**
     * Each swipe-to-refresh gesture calls the presenter's refresh; setLoading toggles the spinner
     * on this same layout.
     */
    override fun bindRefresh() {
        view?.findViewById<SwipeRefreshLayout>(R.id.refreshView)?.setOnRefreshListener {
            presenter?.refresh()
        }
    }

    /**
     * Tapping the sort label calls the presenter's showSortOptions, and every value the picker
     * emits is sent to sortBy.
     */
    override fun bindListeners() {
        view?.findViewById<TextView>(R.id.sortLabel)?.setOnClickListener {
            presenter?.showSortOptions()
        }
        view?.findViewById<PickerView>(R.id.sortInput)?.onChangeListener?.subscribe(
            Consumer<String> {
                presenter?.sortBy(it)
            }
        )
    }
}
