/*
 * Shows a gamer's screenshots in a list and acts as the view for ScreenshotsPresenter.
 * onViewCreated builds the presenter once from the fragment arguments and asks it to update
 * content, passing a flag that onResume writes into those same arguments. The presenter then
 * drives the screen through the view methods, each of which finds its widget by id and does
 * nothing when the view or the widget is absent. User actions are handed back to the presenter:
 * the filter button, picker changes, pull to refresh, the adapter's save and share clicks, and the
 * share dialog buttons. Saving first checks the external storage write permission, holds the
 * request in pendingDownload while the request code 100 prompt is open, and resumes it in
 * onRequestPermissionsResult.
 */
package uk.velvavan.XboxDVR.screenshots

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

import uk.velvavan.XboxDVR.R
import uk.velvavan.XboxDVR.data.AppSchedulerProvider
import uk.velvavan.XboxDVR.data.SchedulerProvider
import uk.velvavan.XboxDVR.common.extensions.getThemeColor
import uk.velvavan.XboxDVR.common.model.ActionType
import uk.velvavan.XboxDVR.common.view.PickerView
import uk.velvavan.XboxDVR.gamer.Gamer
import uk.velvavan.XboxDVR.screenshots.model.Screenshot
import uk.velvavan.XboxDVR.screenshots.model.ScreenshotDownloadInfo

class ScreenshotsFragment : Fragment(), ScreenshotsPresenter.ScreenshotsView {
    companion object {
        fun newInstance() = ScreenshotsFragment()
    }

    private var presenter: ScreenshotsPresenter? = null

    /**
     * Runs only while attached to an activity; otherwise presenter stays null and every
     * presenter?. call in this class is skipped.
     */
    private fun initPresenter() {
        this.activity?.let { activity ->
            val currentGamer = this.arguments?.getSerializable("uk.velvavan.XboxDVRextra.current_gamer") as Gamer
            // A missing flag or missing arguments mean the gamer's own screenshots are shown, not
            // a friend's.
            val viewingFriend = this.arguments?.getBoolean("uk.velvavan.XboxDVRextra.viewing_friend") ?: false
            val schedulerProvider: SchedulerProvider = AppSchedulerProvider()
            // The repository receives the activity as its context, so it is tied to the activity
            // this fragment is attached to at that moment.
            val repository = ScreenshotRepositoryImpl(schedulerProvider, activity)
            this.presenter = ScreenshotsPresenter(this, repository, currentGamer, viewingFriend)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_screenshots, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The fragment instance can outlive its view, so a presenter built for an earlier view is
        // reused rather than rebuilt.
        if (this.presenter == null) {
            this.initPresenter()
        }
        // The flag is false on the first view creation and true once onResume has stored it, for
        // example after returning from the back stack.
        this.presenter?.updateContent(this.arguments?.getBoolean("SCREENSHOTS_STATE_KEY") ?: false)

        // The event is logged each time a view is created, and only while the fragment is
        // attached.
        this.activity?.let {
            val firebaseAnalytics = Firebase.analytics
            firebaseAnalytics.logEvent("Screenshots", null)
        }
    }

    override fun onResume() {
        super.onResume()
        // Writing into the arguments bundle keeps the flag with this fragment instance, so the
        // next onViewCreated reads true.
        this.arguments?.putBoolean("SCREENSHOTS_STATE_KEY", true)
    }

    override fun onPause() {
        super.onPause()
        this.presenter?.applyThemeColors()
    }

    /**
     * This hides the same holder that showScreenshots makes visible.
     */
    override fun hideList() {
        this.view?.let {
            it.findViewById<RelativeLayout>(R.id.screenshotsLoadingHolderId)?.visibility = View.GONE
        }
    }

    /**
     * Colours are resolved from the current theme. Titles and the empty text get textSubtitle, and
     * the dialog background is tinted with backgroundsSecondary. Nothing happens while detached.
     */
    override fun applyThemeColors() {
        this.context?.let {context ->
            this.view?.let {
                it.findViewById<TextView>(R.id.screenshotsSectionTitleId)?.setTextColor(context.getThemeColor(R.attr.textSubtitle))
            }

            this.view?.let {
                it.findViewById<TextView>(R.id.screenshotsAllGamesId)?.setTextColor(context.getThemeColor(R.attr.textSubtitle))
            }

            this.view?.let {
                it.findViewById<ConstraintLayout>(R.id.dialogId)?.background?.setTint(context.getThemeColor(R.attr.backgroundsSecondary))
            }

            this.view?.let {
                it.findViewById<TextView>(R.id.screenshotsEmptyId)?.setTextColor(context.getThemeColor(R.attr.textSubtitle))
            }
        }
    }

    override fun bindListeners() {
        this.view?.let {
            // The filter button only asks the presenter for the list of titles. The picker is
            // filled and shown later by showTitles.
            it.findViewById<TextView>(R.id.screenshotsAllGamesId)?.setOnClickListener {
                this.presenter?.showTitles()
            }
        }

        this.view?.let {
            // Each title picked in the picker is sent to the presenter as the new filter.
            it.findViewById<PickerView>(R.id.screenshotPickerViewId)?.onChangeListener?.subscribe {title ->
                this.presenter?.applyFilter(title)
            }
        }
    }

    override fun showOwnerPrefix(prefix: String) {
        // The prefix is joined to the section title with no separator added here.
        val title = prefix + this.getString(R.string.section_title_screenshots)
        this.view?.let {
            it.findViewById<TextView>(R.id.screenshotsSectionTitleId)?.text = title
        }
    }

    /**
     * A null title means no filter. Null shows the filter label with the "all" text in brackets,
     * while "Halo" gives the filter label followed by " (Halo)".
     */
    override fun showFilterTitle(title: String?) {
        val filterText = if (title == null) {
            this.getString(R.string.button_title_filter) +
                    " (" + this.getString(R.string.button_title_all) + ")"
        } else {
            this.getString(R.string.button_title_filter) + " ($title)"
        }
        this.view?.let {
            it.findViewById<TextView>(R.id.screenshotsAllGamesId)?.text = filterText
        }
    }

    override fun bindRefresh() {
        this.view?.let {
            // The refresh spinner started by this gesture is stopped only when the presenter calls
            // setLoading(false).
            it.findViewById<SwipeRefreshLayout>(R.id.screenshotsSwipeRefreshLayoutId)?.setOnRefreshListener {
                this.presenter?.reload()
            }
        }
    }

    override fun showLoadingIndicator() {
        this.view?.let {
            it.findViewById<ProgressBar>(R.id.screenshotsProgressBarId)?.visibility = View.VISIBLE
        }
    }

    override fun hideLoadingIndicator() {
        this.view?.let {
            it.findViewById<ProgressBar>(R.id.screenshotsProgressBarId)?.visibility = View.GONE
        }
    }

    override fun showEmptyState() {
        this.view?.let {
            it.findViewById<TextView>(R.id.screenshotsEmptyId)?.visibility = View.VISIBLE
        }
    }

    override fun hideEmptyState() {
        this.view?.let {
            it.findViewById<TextView>(R.id.screenshotsEmptyId)?.visibility = View.GONE
        }
    }

    override fun setLoading(refreshing: Boolean) {
        this.view?.let {
            it.findViewById<SwipeRefreshLayout>(R.id.screenshotsSwipeRefreshLayoutId)?.isRefreshing = refreshing
        }
    }

    /**
     * Each call installs a new layout manager and a new adapter, so the previous adapter and its
     * click handling are replaced.
     */
    override fun showScreenshots(screenshots: List<Screenshot>, gamertag: String) {
        this.view?.let {
            it.findViewById<RecyclerView>(R.id.screenshotsRecyclerViewId)?.apply {
                layoutManager = LinearLayoutManager(context)

                // The adapter gets its own mutable copy, so any change it makes does not touch the
                // presenter's list.
                val adapter = ScreenshotsAdapter(screenshots.toMutableList(), gamertag)
                // Save clicks go to presenter.saveScreenshot, and share clicks go to
                // presenter.showShareDialog.
                adapter.getSaveClickSubject().subscribe {
                    onSaveClicked(it)
                }

                adapter.getShareClickSubject().subscribe {
                    onShareClicked(it)
                }
                this.adapter = adapter
            }

            it.findViewById<RelativeLayout>(R.id.screenshotsLoadingHolderId)?.visibility = View.VISIBLE
        }
    }

    override fun showTitles(gameFilters: List<String>) {
        this.view?.let {
            // The items are set before the picker is shown, so it never appears with stale titles.
            it.findViewById<PickerView>(R.id.screenshotPickerViewId)?.setItems(gameFilters)
        }

        this.view?.let {
            it.findViewById<PickerView>(R.id.screenshotPickerViewId)?.visibility = View.VISIBLE
        }
    }

    /**
     * May be called off the main thread, so the update is posted to the UI thread. A progress of
     * 0.42 becomes 42 on the bar, whose default maximum is 100. While detached, the update is
     * dropped.
     */
    override fun setDownloadProgress(progress: Float) {
        this.activity?.runOnUiThread {
            this.view?.let {
                it.findViewById<ProgressBar>(R.id.progressUpdateId)?.also {progressBar ->
                    progressBar.progress = (progress * 100).toInt()
                    progressBar.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun showDownloadProgress() {
        this.view?.let {
            // Resetting to 0 on show keeps a previous download's value from appearing.
            it.findViewById<ProgressBar>(R.id.progressUpdateId)?.also {progressBar ->
                progressBar.visibility = View.VISIBLE
                progressBar.progress = 0
            }
        }
    }

    override fun hideDownloadProgress() {
        this.view?.let {
            it.findViewById<ProgressBar>(R.id.progressUpdateId)?.also {progressBar ->
                progressBar.visibility = View.GONE
                progressBar.progress = 0
            }
        }
    }

    /**
     * Marks the item as being saved. If no ScreenshotsAdapter has been installed yet, nothing
     * happens.
     */
    override fun showSaving(screenshot: Screenshot) {
        (this.view?.findViewById<RecyclerView>(R.id.screenshotsRecyclerViewId)?.adapter as? ScreenshotsAdapter)?.let {
             it.select(screenshot)
        }
    }

    override fun showSaved(screenshot: Screenshot) {
        (this.view?.findViewById<RecyclerView>(R.id.screenshotsRecyclerViewId)?.adapter as? ScreenshotsAdapter)?.let {
            it.deselect(screenshot)
        }
    }

    /**
     * Sharing uses focus and unfocus, a separate mark from the select and deselect used for
     * saving.
     */
    override fun showSharing(screenshot: Screenshot) {
        (this.view?.findViewById<RecyclerView>(R.id.screenshotsRecyclerViewId)?.adapter as? ScreenshotsAdapter)?.let {
            it.focus(screenshot)
        }
    }

    override fun showShared(screenshot: Screenshot) {
        (this.view?.findViewById<RecyclerView>(R.id.screenshotsRecyclerViewId)?.adapter as? ScreenshotsAdapter)?.let {
            it.unfocus(screenshot)
        }
    }

    private fun onSaveClicked(screenshot: Screenshot) {
        this.presenter?.saveScreenshot(screenshot)
    }

    private fun onShareClicked(screenshot: Screenshot) {
        this.presenter?.showShareDialog(screenshot)
    }

    /**
     * duration is expected to be a Toast length constant such as Toast.LENGTH_SHORT.
     */
    override fun showMessage(message: String, duration: Int) {
        this.activity?.let {activity ->
            Toast.makeText(activity, message, duration).show()
        }
    }

    // Download waiting for the storage permission to be granted
    private var pendingDownload: ScreenshotDownloadInfo? = null

    /**
     * Only one pending download is held, so a second save before the prompt is answered replaces
     * the first. If permission is already granted, the download starts at once.
     */
    override fun saveWithPermission(screenshot: Screenshot) {
        this.activity?.let { activity ->
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                pendingDownload = ScreenshotDownloadInfo(screenshot, ActionType.SAVE)
                // Request code 100 must match the check in onRequestPermissionsResult.
                requestPermissions(
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    100
                )
            } else {
                val screenshotDownloadInfo = ScreenshotDownloadInfo(screenshot, ActionType.SAVE)
                this.presenter?.startDownload(screenshotDownloadInfo)
            }
        }
    }

    override fun showShareDialog(screenshot: Screenshot) {
        // Copy link goes to presenter.shareLink and share file goes to presenter.shareScreenshot.
        // Dismissing the dialog calls neither.
        activity?.let { activity ->
            androidx.appcompat.app.AlertDialog.Builder(activity).also {builder ->
                builder.setTitle(activity.getString(R.string.share_dialog_title))
                builder.setPositiveButton(activity.getString(R.string.share_dialog_copy_link)) { _, _ ->
                    this.presenter?.shareLink(screenshot)
                }

                builder.setNegativeButton(activity.getString(R.string.share_dialog_share_file)) { _, _ ->
                    this.presenter?.shareScreenshot(screenshot)
                }

                builder.show()
            }
        }
    }

    override fun copyLink(linkURL: String) {
        activity?.let { activity ->
            val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The clip label and the confirmation toast use the same copied_to_clipboard string.
            val clip = ClipData.newPlainText(activity.getString(R.string.copied_to_clipboard), linkURL)
            clipboard.setPrimaryClip(clip)
            val message = this.getString(R.string.copied_to_clipboard)
            showMessage(message, Toast.LENGTH_SHORT)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Loading is stopped when the view is torn down because the view methods would find no
        // widgets. The presenter itself is kept for the next view.
        this.presenter?.stopLoading()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 100) {
            // An empty result, as when the prompt is interrupted, counts as a denial. On denial
            // pendingDownload is not cleared and stays until the next save replaces it.
            if (grantResults.isNotEmpty() && grantResults.first() == PackageManager.PERMISSION_GRANTED) {
                pendingDownload?.let {
                    presenter?.startDownload(it)
                }
                pendingDownload = null
            } else {
                val message = this.getString(R.string.error_message_external_permissions_required_screenshots)
                showMessage(message, Toast.LENGTH_SHORT)
            }
        }
    }
}
