/*
 * Shows a gamer's friends and favourites as a passive view that FriendsPresenter drives through
 * the FriendsView callbacks. The presenter is built once, from the gamer passed in the fragment
 * arguments. It gets back any state saved into those same arguments on the last onPause, then
 * calls back to toggle spinners, lists and the add-favourite panel. User input is forwarded to the
 * presenter: swipe to refresh, list clicks and long clicks through adapter subjects, the gamertag
 * lookup and the delete dialog. onDestroyView cancels the friends load, and every view lookup uses
 * view?. so late callbacks do nothing.
 */
package uk.velvavan.XboxDVR.friends

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import uk.velvavan.XboxDVR.R
import uk.velvavan.XboxDVR.common.TabbedActivity
import uk.velvavan.XboxDVR.common.extensions.getThemeColor
import uk.velvavan.XboxDVR.common.model.Profile
import uk.velvavan.XboxDVR.common.view.IconTextView
import uk.velvavan.XboxDVR.common.view.RoundedButton
import uk.velvavan.XboxDVR.gamer.Gamer
import uk.velvavan.XboxDVR.data.AppSchedulerProvider

class FriendsFragment : Fragment(), FriendsPresenter.FriendsView {

    /**
     * Nullable and created only when still null, so a recreated view on the same fragment instance
     * keeps the existing presenter and its data.
     */
    private var presenter: FriendsPresenter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_friends, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (presenter == null) {
            // A plain cast, so a missing or wrong current_gamer argument throws here; context!!
            // also throws if the fragment is not attached.
            val gamer = arguments?.getSerializable("uk.velvavan.XboxDVRextra.current_gamer") as Gamer
            val repository = FriendsRepositoryImpl(AppSchedulerProvider())
            presenter = FriendsPresenter(
                view = this,
                repository = repository,
                gamer = gamer,
                context = context!!
            )
        }

        // The safe cast gives null on first creation, when onPause has not yet stored anything
        // under this key.
        presenter?.restoreState(arguments?.getSerializable("FRIENDS_STATE_KEY") as? FriendsPresenter.State)

        if (activity != null) {
            Firebase.analytics.logEvent("Friends", null)
        }
    }

    override fun onPause() {
        super.onPause()
        // Saving into the arguments bundle rather than an instance-state bundle keeps the state on
        // the fragment, so the next onViewCreated can restore it.
        arguments?.putSerializable("FRIENDS_STATE_KEY", presenter?.saveState())
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the titles, panel and input take the current theme attribute
        // colours each time the fragment comes back.
        presenter?.applyThemeColors()
    }

    override fun hideContent() {
        // Loading layout: only the main spinner stays visible, and showFavourites and showFriends
        // make their lists visible again.
        view?.findViewById<ProgressBar>(R.id.loadingProgressBar)?.visibility = View.VISIBLE
        view?.findViewById<RecyclerView>(R.id.friendsRecyclerView)?.visibility = View.GONE
        view?.findViewById<RecyclerView>(R.id.favouritesRecyclerView)?.visibility = View.GONE
        view?.findViewById<TextView>(R.id.friendsTitle)?.visibility = View.GONE
        view?.findViewById<TextView>(R.id.favouritesTitle)?.visibility = View.GONE
        view?.findViewById<RelativeLayout>(R.id.addFavouriteLayout)?.visibility = View.GONE
    }

    override fun applyThemeColors() {
        // With no context, such as after detaching, no colours are applied.
        context?.let { ctx ->
            view?.findViewById<TextView>(R.id.favouritesTitle)?.apply {
                background?.setTint(ctx.getThemeColor(R.attr.backgroundsSecondary))
            }
            view?.findViewById<TextView>(R.id.favouritesTitle)?.apply {
                setTextColor(ctx.getThemeColor(R.attr.textSubtitle))
            }
            view?.findViewById<TextView>(R.id.friendsTitle)?.apply {
                background?.setTint(ctx.getThemeColor(R.attr.backgroundsSecondary))
            }
            view?.findViewById<TextView>(R.id.friendsTitle)?.apply {
                setTextColor(ctx.getThemeColor(R.attr.textSubtitle))
            }
            view?.findViewById<RelativeLayout>(R.id.addFavouriteLayout)?.apply {
                setBackgroundColor(ctx.getThemeColor(R.attr.backgrounds))
            }
            view?.findViewById<IconTextView>(R.id.closeAddFavouriteButton)?.apply {
                setTextColor(ctx.getThemeColor(R.attr.textSubtitle))
            }
            view?.findViewById<TextView>(R.id.addFavouriteTitle)?.apply {
                setTextColor(ctx.getThemeColor(R.attr.text))
            }
            view?.findViewById<EditText>(R.id.gamertagEditText)?.apply {
                setTextColor(ctx.getThemeColor(R.attr.text))
            }
            view?.findViewById<EditText>(R.id.gamertagEditText)?.apply {
                setHintTextColor(ctx.getThemeColor(R.attr.textSubtitle))
            }
        }
    }

    override fun bindRefresh() {
        view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.apply {
            // Each pull calls refresh, and the swipe spinner keeps spinning until the presenter
            // calls stopRefreshing.
            setOnRefreshListener {
                presenter?.refresh()
            }
        }
    }

    override fun showLoadingState() {
        view?.findViewById<ProgressBar>(R.id.loadingProgressBar)?.visibility = View.VISIBLE
    }

    override fun hideLoadingState() {
        view?.findViewById<ProgressBar>(R.id.loadingProgressBar)?.visibility = View.GONE
    }

    override fun showLookupProgress() {
        view?.findViewById<ProgressBar>(R.id.addFavouriteProgressBar)?.visibility = View.VISIBLE
    }

    override fun hideLookupProgress() {
        view?.findViewById<ProgressBar>(R.id.addFavouriteProgressBar)?.visibility = View.GONE
    }

    override fun setLookupEnabled(enabled: Boolean) {
        view?.findViewById<RoundedButton>(R.id.addFavouriteButton)?.isEnabled = enabled
    }

    override fun stopRefreshing() {
        view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
    }

    override fun showFavourites(favourites: List<Gamer>) {
        view?.findViewById<RecyclerView>(R.id.favouritesRecyclerView)?.apply {
            visibility = View.VISIBLE
            // A new layout manager and adapter are set on every call, so the click subjects
            // observed below belong to this adapter.
            layoutManager = LinearLayoutManager(context)
            adapter = FavouritesAdapter(favourites)
        }
        view?.findViewById<TextView>(R.id.favouritesTitle)?.apply {
            // The list itself stays visible, but with no favourites its heading is hidden, so an
            // empty section shows nothing.
            visibility = if (favourites.isEmpty()) View.GONE else View.VISIBLE
        }
        observeFavourites()
    }

    override fun showFriends(friends: List<Profile>) {
        view?.findViewById<RecyclerView>(R.id.friendsRecyclerView)?.apply {
            visibility = View.VISIBLE
            layoutManager = LinearLayoutManager(context)
            adapter = FriendsAdapter(friends)
        }
        view?.findViewById<TextView>(R.id.friendsTitle)?.apply {
            // Unlike the favourites heading, the friends heading is shown even when the list is
            // empty.
            visibility = View.VISIBLE
        }
        observeFriends()
    }

    override fun openGamer(gamer: Gamer) {
        val intent = Intent(activity, TabbedActivity::class.java)
        // Uses the same extra key that onViewCreated reads, so the opened TabbedActivity gets this
        // gamer, flagged as a friend being viewed.
        intent.putExtra("uk.velvavan.XboxDVRextra.current_gamer", gamer)
        intent.putExtra("uk.velvavan.XboxDVRextra.viewing_friend", true)
        startActivity(intent)
    }

    override fun showMessage(message: String, duration: Int) {
        activity?.let {
            // Shown only while an activity is attached, and always with the short duration.
            Toast.makeText(it, message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Resets the add panel after a lookup: the spinner is hidden, the button re-enabled and the
     * input emptied and recentred. Unlike the close button, it does not re-show the prompt.
     */
    override fun closeAddFavourite() {
        view?.findViewById<ProgressBar>(R.id.addFavouriteProgressBar)?.visibility = View.GONE
        view?.findViewById<RoundedButton>(R.id.addFavouriteButton)?.isEnabled = true
        view?.findViewById<RelativeLayout>(R.id.addFavouriteLayout)?.visibility = View.GONE
        view?.findViewById<EditText>(R.id.gamertagEditText)?.setText(null)
        view?.findViewById<EditText>(R.id.gamertagEditText)?.gravity = Gravity.CENTER_HORIZONTAL
    }

    override fun showAddFavouritePrompt() {
        view?.findViewById<RelativeLayout>(R.id.addFavouritePrompt)?.visibility = View.VISIBLE
    }

    /**
     * Not part of FriendsView. It swaps the prompt for the input panel and attaches both click
     * listeners each time, and setOnClickListener replaces any listeners set on an earlier
     * opening.
     */
    fun openAddFavourite() {
        view?.findViewById<RelativeLayout>(R.id.addFavouritePrompt)?.visibility = View.GONE
        view?.findViewById<RelativeLayout>(R.id.addFavouriteLayout)?.visibility = View.VISIBLE

        view?.findViewById<IconTextView>(R.id.closeAddFavouriteButton)?.setOnClickListener {
            view?.findViewById<RelativeLayout>(R.id.addFavouritePrompt)?.visibility = View.VISIBLE
            view?.findViewById<RelativeLayout>(R.id.addFavouriteLayout)?.visibility = View.GONE
            view?.findViewById<ProgressBar>(R.id.addFavouriteProgressBar)?.visibility = View.GONE
            view?.findViewById<RoundedButton>(R.id.addFavouriteButton)?.isEnabled = true
            view?.findViewById<EditText>(R.id.gamertagEditText)?.clearFocus()
            view?.findViewById<EditText>(R.id.gamertagEditText)?.setText(null)
            view?.findViewById<EditText>(R.id.gamertagEditText)?.gravity = Gravity.CENTER_HORIZONTAL
        }

        // For example, typing " Major#Nelson " gives "Major#Nelson" after trim and "MajorNelson"
        // after the '#' is removed, and that string is passed to lookupGamertag.
        view?.findViewById<RoundedButton>(R.id.addFavouriteButton)?.setOnClickListener {
            // Gamertags are looked up without surrounding spaces and without '#'
            presenter?.lookupGamertag(
                view?.findViewById<EditText>(R.id.gamertagEditText)?.text.toString().trim().replace("#", "")
            )
            // Dropping focus after submitting leaves the field unfocused while the lookup runs.
            view?.findViewById<EditText>(R.id.gamertagEditText)?.clearFocus()
        }
    }

    override fun showDeleteFavouriteDialog(favourite: Gamer) {
        activity?.let { activity ->
            val builder = AlertDialog.Builder(activity)
            // The title uses the gamertag, so the user can see which favourite they long-pressed.
            builder.setTitle("Would you like to delete ${favourite.gamertag}?")
            builder.setPositiveButton("Yes, delete.") { _, _ ->
                presenter?.deleteFavourite(favourite)
                // invalidate only asks for a redraw. The list contents change only if a new list
                // is passed to showFavourites.
                view?.findViewById<RecyclerView>(R.id.favouritesRecyclerView)?.invalidate()
            }
            // The no-op listener is enough, because the dialog dismisses itself on either button.
            builder.setNegativeButton("Cancel", CancelListener)
            builder.show()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops any pending friends load once the views are gone.
        presenter?.cancelFriendsLoad()
    }

    /**
     * A click opens the favourite and a long click asks to delete it. Both go through the
     * presenter.
     */
    private fun observeFavourites() {
        (view?.findViewById<RecyclerView>(R.id.favouritesRecyclerView)?.adapter as? FavouritesAdapter)
            ?.clickSubject?.subscribe { favourite ->
                presenter?.openFavourite(favourite)
            }
        (view?.findViewById<RecyclerView>(R.id.favouritesRecyclerView)?.adapter as? FavouritesAdapter)
            ?.longClickSubject?.subscribe { favourite ->
                presenter?.askToDeleteFavourite(favourite)
            }
    }

    /**
     * Friends have only a click handler, so long presses on a friend do nothing.
     */
    private fun observeFriends() {
        (view?.findViewById<RecyclerView>(R.id.friendsRecyclerView)?.adapter as? FriendsAdapter)
            ?.clickSubject?.subscribe { friend ->
                presenter?.openFriend(friend)
            }
    }

    companion object {
        /**
         * Sets no arguments. Callers must add the current_gamer argument before onViewCreated
         * runs, or the cast there throws.
         */
        fun newInstance(): FriendsFragment = FriendsFragment()
    }
}
