/*
 * Shows a gamer's game clips in a list and lets the user play, save, trim or share them, while a
 * ClipsListPresenter decides what happens and calls back through the ClipsView methods.
 * onViewCreated builds the presenter once from the fragment's arguments and the hosting activity.
 * Clicks from the list adapter, the filter button, the title picker and pull-to-refresh are passed
 * back to the presenter. A save waits behind a storage permission check: the request is parked in
 * pendingInfoContainer until the permission result for request code 100 comes back. A trim hands
 * the clip file to TrimVideo, and its result returns through onActivityResult, which asks whether
 * to share or save the trimmed file.
 */
package uk.velvavan.XboxDVR.clips

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.gowtham.library.utils.TrimVideo

import java.io.File

import uk.velvavan.XboxDVR.R
import uk.velvavan.XboxDVR.clips.model.GameClip
import uk.velvavan.XboxDVR.clips.model.GameClipDownload
import uk.velvavan.XboxDVR.common.extensions.getThemeColor
import uk.velvavan.XboxDVR.common.view.PickerView
import uk.velvavan.XboxDVR.gamer.Gamer
import uk.velvavan.XboxDVR.data.AppSchedulerProvider

/**
 * This fragment renders the clip list and forwards user actions to ClipsListPresenter. Every view
 * callback looks its views up again, so each one is a no-op once the view is gone.
 */
class ClipsFragment : Fragment(), ClipsListPresenter.ClipsView {
    /**
     * Null until the first onViewCreated that finds an attached activity. onDestroyView releases
     * it but does not clear the field, so a view created again later keeps this same presenter
     * object.
     */
    private var presenter: ClipsListPresenter? = null
    /**
     * The save waiting for a storage permission answer. It is cleared only when permission is
     * granted, and a second request made before the answer replaces the first.
     */
    private var pendingInfoContainer: GameClipDownload? = null

    companion object {
        /**
         * Returns a fragment with no arguments, so the caller must set arguments holding the gamer
         * before the view is created.
         */
        fun newInstance() = ClipsFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_clips, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Create our presenter
        if (presenter == null) {
            // Without an attached activity no presenter is built, and each later presenter?. call
            // does nothing.
            activity?.let {
                // The cast is to a non-null Gamer, so a missing arguments bundle or missing key
                // throws here instead of giving null.
                val gamer = arguments?.getSerializable("uk.velvavan.XboxDVRextra.current_gamer") as Gamer
                // A missing flag counts as false.
                val gamerIsFriend =
                    arguments?.getBoolean("uk.velvavan.XboxDVRextra.viewing_friend") ?: false
                val scheduler = AppSchedulerProvider()
                // The repository is given the hosting activity as its context.
                val clipRepo = DefaultClipRepository(scheduler, it)
                presenter = ClipsListPresenter(this, clipRepo, gamer, gamerIsFriend)
            }
        }

        // The key is absent when the view is first created, so this gives false. Once onStop has
        // stored true, a view recreated in the same fragment gets showClips(true).
        val showList = arguments?.getBoolean("CLIPS_STATE_KEY") ?: false
        presenter?.showClips(showList)
        activity?.run {
            // Logs a "Clips" event with no parameters each time the view is created, but only
            // while an activity is attached.
            val firebaseAnalytics = Firebase.analytics
            firebaseAnalytics.logEvent("Clips", null)
        }
    }

    /**
     * The flag is written into the arguments bundle, which outlives the view, so the next
     * onViewCreated reads it. Nothing is stored when the fragment has no arguments.
     */
    override fun onStop() {
        super.onStop()

        // Set flag to indicate we're displaying list
        arguments?.putBoolean("CLIPS_STATE_KEY", true)
    }

    override fun onPause() {
        super.onPause()
        // The view's theme colours are applied again on every pause. Releasing the presenter waits
        // until onDestroyView.
        presenter?.applyThemeColors()
    }

    /**
     * Hides the whole container that holds the list, not only the RecyclerView.
     */
    override fun hideClipList() {
        val clipsContainer = view?.findViewById<RelativeLayout>(R.id.clipsContainer)
        clipsContainer?.visibility = View.GONE
    }

    /**
     * Each colour is read from a theme attribute of the current context, so the result follows the
     * active theme. Without a context nothing changes. The header is tinted only if it has a
     * background drawable.
     */
    override fun applyThemeColors() {
        context?.let { ctx ->
            view?.findViewById<TextView>(R.id.clipsTitle)?.let {
                it.setTextColor(ctx.getThemeColor(R.attr.textSubtitle))
            }
            view?.findViewById<TextView>(R.id.filterButton)?.let {
                it.setTextColor(ctx.getThemeColor(R.attr.textSubtitle))
            }
            view?.findViewById<ConstraintLayout>(R.id.headerLayout)?.let {
                it.background?.setTint(ctx.getThemeColor(R.attr.backgroundsSecondary))
            }
            view?.findViewById<TextView>(R.id.emptyText)?.let {
                it.setTextColor(ctx.getThemeColor(R.attr.textSubtitle))
            }
        }
    }

    /**
     * Both listeners reach the presenter through presenter?., so clicks are dropped when no
     * presenter exists.
     */
    override fun bindListeners() {
        // Attach actions
        view?.findViewById<TextView>(R.id.filterButton)?.setOnClickListener {
            presenter?.showGameTitles()
        }
        view?.findViewById<PickerView>(R.id.titlePicker)?.run {
            // onChangeListener is nullable. If it is null when listeners are bound, title picks
            // never reach applyFilter.
            onChangeListener?.subscribe {
                presenter?.applyFilter(it)
            }
        }
    }

    /**
     * The prefix is joined directly to the section string with no separator, so any spacing must
     * already be in the prefix.
     */
    override fun showTitlePrefix(prefix: String) {
        val titleFull = prefix + getString(R.string.section_title_elrivio)
        view?.findViewById<TextView>(R.id.clipsTitle)?.run {
            text = titleFull
        }
    }

    /**
     * A null game name means no filter, giving "<filter> (<all>)". A name such as "Halo" gives
     * "<filter> (Halo)".
     */
    override fun showFilterTitle(gameName: String?) {
        val filterTitle = if (gameName == null) {
            "${getString(R.string.button_title_filter)} (${getString(R.string.button_title_all)})"
        } else {
            "${getString(R.string.button_title_filter)} ($gameName)"
        }
        view?.findViewById<TextView>(R.id.filterButton)?.run {
            text = filterTitle
        }
    }

    /**
     * The swipe spinner started by the gesture keeps turning until the presenter calls
     * setLoading(false).
     */
    override fun bindRefresh() {
        view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.setOnRefreshListener {
            presenter?.refreshClips()
        }
    }

    override fun showLoadingIndicator() {
        view?.findViewById<ProgressBar>(R.id.loadingProgress)?.run {
            visibility = View.VISIBLE
        }
    }

    override fun hideLoadingIndicator() {
        view?.findViewById<ProgressBar>(R.id.loadingProgress)?.run {
            visibility = View.GONE
        }
    }

    override fun showEmptyState() {
        view?.findViewById<TextView>(R.id.emptyText)?.run {
            visibility = View.VISIBLE
        }
    }

    override fun hideEmptyState() {
        view?.findViewById<TextView>(R.id.emptyText)?.run {
            visibility = View.GONE
        }
    }

    /**
     * Drives only the pull-to-refresh spinner. loadingProgress is switched separately by the show
     * and hide loading methods.
     */
    override fun setLoading(isLoading: Boolean) {
        view
            ?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
            ?.setRefreshing(isLoading)
    }

    /**
     * Each call builds a fresh layout manager and adapter. Any highlight, selection or pending
     * mark held by the previous adapter is lost.
     */
    override fun showClipList(gameClips: List<GameClip>) {
        view?.findViewById<RecyclerView>(R.id.clipsList)?.also {
            it.layoutManager = LinearLayoutManager(it.context)

            // Copies the list, so changes the adapter makes do not reach the caller's list.
            val gameClipAdapter = GameClipAdapter(gameClips.toMutableList())
            gameClipAdapter.playClicks.subscribe {
                dispatchPlay(it)
            }
            gameClipAdapter.downloadClicks.subscribe {
                dispatchSave(it)
            }
            gameClipAdapter.editClicks.subscribe {
                dispatchEdit(it)
            }
            gameClipAdapter.shareClicks.subscribe {
                dispatchShare(it)
            }

            it.adapter = gameClipAdapter
        }

        view?.findViewById<RelativeLayout>(R.id.clipsContainer)?.run {
            visibility = View.VISIBLE
        }
    }

    /**
     * The items are set before the picker is made visible, so it never appears empty.
     */
    override fun showGameTitles(titleNames: List<String>) {
        view?.findViewById<PickerView>(R.id.titlePicker)?.setItems(titleNames)

        // Show picker
        view?.findViewById<PickerView>(R.id.titlePicker)?.run {
            visibility = View.VISIBLE
        }
    }

    /**
     * The duration goes straight to Toast, so callers pass Toast.LENGTH_SHORT or
     * Toast.LENGTH_LONG. Without an activity no toast is shown.
     */
    override fun showMessage(message: String, duration: Int) {
        activity?.run {
            Toast.makeText(this, message, duration).show()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The presenter is released after the view is gone but stays in the field.
        presenter?.release()
    }

    override fun openClipPlayer(gameClip: GameClip, gamertag: String) {
        activity?.let {
            // ClipsPlayerActivity reads the clip and gamertag back under its own extra keys.
            val intent = Intent(it, ClipsPlayerActivity::class.java)
            intent.putExtra(ClipsPlayerActivity.GAME_CLIP_EXTRA_KEY, gameClip)
            intent.putExtra(ClipsPlayerActivity.GAMERTAG_EXTRA_KEY, gamertag)
            startActivity(intent)
        }
    }

    /**
     * If the permission is already granted, the presenter handles the save at once. Otherwise the
     * save is parked and a request is made through the fragment, so onRequestPermissionsResult
     * here receives the answer under code 100.
     */
    override fun downloadWithPermission(infoContainer: GameClipDownload) {
        context?.run {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
            ) {
                presenter?.onClipAction(infoContainer)
            } else {
                pendingInfoContainer = infoContainer
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 100)
            }
        }
    }

    override fun showShareDialog(gameClip: GameClip) {
        activity?.let {
            // The positive button copies the clip's link and the negative button shares the file.
            // Both go through the presenter.
            val builder = AlertDialog.Builder(it)
            builder.setTitle(it.getString(R.string.share_dialog_title))
            builder.setPositiveButton(
                it.getString(R.string.share_dialog_copy_link),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        this@ClipsFragment.presenter?.copyClipLink(gameClip)
                    }
                })
            builder.setNegativeButton(
                it.getString(R.string.share_dialog_share_file),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        this@ClipsFragment.presenter?.shareClip(gameClip)
                    }
                })
            builder.show()
        }
    }

    override fun showClipEditor(filePath: String) {
        context?.run {
            val clipPath = File(filePath)
            val clipURI = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                FileProvider.getUriForFile(
                    this,
                    "uk.velvavan.XboxDVR.common.XboxDVRFileProvider",
                    clipPath
                )
            } else {
                Uri.fromFile(clipPath)
            }

            // Started with this fragment, so the trimmer's result is delivered to this fragment's
            // onActivityResult. Accurate cut is turned on.
            TrimVideo.activity(clipPath.toURI().toString()).setAccurateCut(true).start(this@ClipsFragment)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Other request codes, and a trimmer result without data, are passed to super.
        if (requestCode == TrimVideo.VIDEO_TRIMMER_REQ_CODE && data != null) {
            // A missing path becomes an empty string, which still reaches the dialog's actions.
            val trimmedPath = TrimVideo.getTrimmedVideoPath(data).orEmpty()
            activity?.let {
                val builder = AlertDialog.Builder(it)
                builder.setTitle(it.getString(R.string.dialog_title_save_or_share))
                // The positive button shares the trimmed file and the negative button saves it to
                // the gallery, both through the presenter.
                builder.setPositiveButton(
                    it.getString(R.string.button_title_share),
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            this@ClipsFragment.presenter?.shareFile(trimmedPath)
                        }
                    })
                builder.setNegativeButton(
                    it.getString(R.string.button_title_save),
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            this@ClipsFragment.presenter?.saveToGallery(trimmedPath)
                        }
                    })
                builder.show()
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun copyLink(linkURL: String) {
        activity?.run {
            val cm = this.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The clip's label reuses the confirmation string, and the same string is then shown
            // as a short toast.
            val clip = ClipData.newPlainText(getString(R.string.copied_to_clipboard), linkURL)
            cm.setPrimaryClip(clip)
            showMessage(getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT)
        }
    }

    /**
     * May be called off the main thread, so the view work is posted to the UI thread. The fraction
     * is scaled to whole percent and truncated, so 0.425 gives 42. The bar is also made visible in
     * case showDownloadProgress was not called first.
     */
    override fun setDownloadProgress(progress: Float) {
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                view?.findViewById<ProgressBar>(R.id.downloadProgress)?.run {
                    setProgress((progress * 100).toInt())
                    visibility = View.VISIBLE
                }
            }
        })
    }

    override fun showDownloadProgress() {
        // Progress bar to show download/progress percent
        view?.findViewById<ProgressBar>(R.id.downloadProgress)?.run {
            visibility = View.VISIBLE
            // Starting from 0 keeps the value from an earlier download from showing.
            progress = 0
        }
    }

    override fun hideDownloadProgress() {
        // Progress bar to show download/progress percent
        view?.findViewById<ProgressBar>(R.id.downloadProgress)?.run {
            visibility = View.GONE
            // Resetting to 0 here means the next download starts from an empty bar.
            progress = 0
        }
    }

    /**
     * Saving, sharing and editing each have a start and done pair: highlight and clearHighlight,
     * select and deselect, markPending and clearPending. Each acts only when the list already
     * holds a GameClipAdapter, so before showClipList these calls do nothing.
     */
    override fun showSaving(gameClip: GameClip) {
        view?.findViewById<RecyclerView>(R.id.clipsList)?.let {
            val adapter = it.adapter
            when (adapter) {
                is GameClipAdapter -> {
                    adapter.highlight(gameClip)
                }
            }
        }
    }

    override fun showSaveDone(gameClip: GameClip) {
        view?.findViewById<RecyclerView>(R.id.clipsList)?.let {
            val adapter = it.adapter
            when (adapter) {
                is GameClipAdapter -> {
                    adapter.clearHighlight(gameClip)
                }
            }
        }
    }

    /**
     * Marks the clip as selected while its share runs. showShareDone removes the mark.
     */
    override fun showSharing(gameClip: GameClip) {
        view?.findViewById<RecyclerView>(R.id.clipsList)?.let {
            val adapter = it.adapter
            when (adapter) {
                is GameClipAdapter -> {
                    adapter.select(gameClip)
                }
            }
        }
    }

    override fun showShareDone(gameClip: GameClip) {
        view?.findViewById<RecyclerView>(R.id.clipsList)?.let {
            val adapter = it.adapter
            when (adapter) {
                is GameClipAdapter -> {
                    adapter.deselect(gameClip)
                }
            }
        }
    }

    /**
     * Marks the clip as pending while it is being edited. showEditDone clears the mark.
     */
    override fun showEditing(gameClip: GameClip) {
        view?.findViewById<RecyclerView>(R.id.clipsList)?.let {
            val adapter = it.adapter
            when (adapter) {
                is GameClipAdapter -> {
                    adapter.markPending(gameClip)
                }
            }
        }
    }

    override fun showEditDone(gameClip: GameClip) {
        view?.findViewById<RecyclerView>(R.id.clipsList)?.let {
            val adapter = it.adapter
            when (adapter) {
                is GameClipAdapter -> {
                    adapter.clearPending(gameClip)
                }
            }
        }
    }

    /**
     * Each adapter click stream goes to one presenter action. A share click opens the share dialog
     * through the presenter instead of sharing right away.
     */
    private fun dispatchPlay(gameClip: GameClip) {
        presenter?.playClip(gameClip)
    }

    private fun dispatchSave(gameClip: GameClip) {
        presenter?.saveClip(gameClip)
    }

    private fun dispatchEdit(gameClip: GameClip) {
        presenter?.editClip(gameClip)
    }

    private fun dispatchShare(gameClip: GameClip) {
        presenter?.openShareDialog(gameClip)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            // Code 100 matches the request made in downloadWithPermission. Only one permission was
            // asked for, so only the first result is checked.
            100 -> {
                // An empty result array, as when the request is interrupted, is handled like a
                // denial. On denial the parked save stays in place.
                if (grantResults.isNotEmpty() && grantResults.first() == PackageManager.PERMISSION_GRANTED) {
                    pendingInfoContainer?.let {
                        presenter?.onClipAction(it)
                    }
                    pendingInfoContainer = null
                } else {
                    showMessage(
                        getString(R.string.error_message_external_permissions_required_clips),
                        Toast.LENGTH_SHORT
                    )
                }
            }
        }
    }
}
