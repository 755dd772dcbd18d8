/*
 * Binds a fixed list of screenshots to rows built from list_item_screenshot and tracks at most one
 * selected and one focused position. select, deselect, focus and unfocus find a screenshot by id
 * and redraw only that row; bind turns the two positions into the row's primary and secondary
 * progress indicators. Taps on the save and share buttons are pushed into two PublishSubjects that
 * callers obtain through the getters. A tap on the image writes the displayed bitmap to private
 * storage and opens FullscreenImageActivity with the screenshot, the gamertag and, when there was
 * an image, the thumbnail directory.
 */
package uk.velvavan.XboxDVR.screenshots

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import uk.velvavan.XboxDVR.R
import uk.velvavan.XboxDVR.common.view.RoundedButton
import uk.velvavan.XboxDVR.fullscreenImage.FullscreenImageActivity
import uk.velvavan.XboxDVR.screenshots.model.Screenshot
import uk.velvavan.XboxDVR.screenshots.view.ScreenshotViewItem

class ScreenshotsAdapter(private val screenshots: List<Screenshot>,
                         private val gamertag: String) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds RecyclerView.NO_POSITION (-1) when no row is selected; only the methods below change
     * it.
     */
    var selectedPosition = RecyclerView.NO_POSITION
        private set
    var focusedPosition = RecyclerView.NO_POSITION
        private set

    /**
     * Nothing in this class changes it, so getItemViewType returns 0 for every row and all rows
     * share one holder type.
     */
    private var viewType = 0

    /**
     * A PublishSubject emits only to observers subscribed at the moment of the click; earlier
     * clicks are not replayed.
     */
    private val saveClicks: io.reactivex.subjects.PublishSubject<Screenshot> = io.reactivex.subjects.PublishSubject.create()
    private val shareClicks: io.reactivex.subjects.PublishSubject<Screenshot> = io.reactivex.subjects.PublishSubject.create()

    fun getSaveClickSubject() = saveClicks
    fun getShareClickSubject() = shareClicks

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            ScreenshotHolder(LayoutInflater.from(parent.context).inflate(
                    R.layout.list_item_screenshot, parent, false))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindScreenshot(holder as ScreenshotHolder, position)
    }

    private fun bindScreenshot(holder: ScreenshotHolder, position: Int) {
        val screenshot = getScreenshot(position)
        holder.bind(screenshot, position)
    }

    fun select(screenshot: Screenshot) {
        // indexOfFirst returns -1 when no id matches, which equals NO_POSITION, so an unknown
        // screenshot changes nothing; with ids [5, 7, 9], selecting id 7 gives position 1.
        val position = screenshots.indexOfFirst { it.id == screenshot.id }
        if (position != RecyclerView.NO_POSITION) {
            selectedPosition = position
            notifyItemChanged(position)
        }
    }

    fun deselect(screenshot: Screenshot) {
        val position = screenshots.indexOfFirst { it.id == screenshot.id }
        if (position != RecyclerView.NO_POSITION) {
            // The selection is cleared whichever row held it, and only the given screenshot's row
            // is redrawn.
            selectedPosition = RecyclerView.NO_POSITION
            notifyItemChanged(position)
        }
    }

    /**
     * Focus is tracked separately from selection, so one row can show both indicators at the same
     * time.
     */
    fun focus(screenshot: Screenshot) {
        val position = screenshots.indexOfFirst { it.id == screenshot.id }
        if (position != RecyclerView.NO_POSITION) {
            focusedPosition = position
            notifyItemChanged(position)
        }

    }

    fun unfocus(screenshot: Screenshot) {
        val position = screenshots.indexOfFirst { it.id == screenshot.id }
        if (position != RecyclerView.NO_POSITION) {
            focusedPosition = RecyclerView.NO_POSITION
            notifyItemChanged(position)
        }
    }

    override fun getItemCount() = screenshots.size

    override fun getItemViewType(position: Int) = viewType

    private fun getScreenshot(position: Int) = screenshots[position]

    inner class ScreenshotHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val item: ScreenshotViewItem = itemView.findViewById(R.id.viewScreenshot)

        init {
            // Listeners are set once per holder and read adapterPosition at click time, so a
            // recycled holder reports the row it currently shows.
            itemView.findViewById<ImageButton>(R.id.imageButtonScreenshot).setOnClickListener {
                val intent = Intent(it.context, FullscreenImageActivity::class.java)
                // With no drawable, the thumbnail path extra is left out and only the screenshot
                // and gamertag are sent.
                if (it.findViewById<ImageButton>(R.id.imageButtonScreenshot).drawable != null) {
                    // Writes the shown bitmap to private storage and passes its directory on
                    val bitmap = (it.findViewById<ImageButton>(R.id.imageButtonScreenshot).drawable as BitmapDrawable).bitmap
                    // Every tap writes to the same file name in this directory, overwriting the
                    // previous thumbnail.
                    val directory = ContextWrapper(it.context).getDir("thumbnailDir", Context.MODE_PRIVATE)
                    val thumbnailFile = File(directory, "thumbnail")
                    var fos: FileOutputStream? = null
                    try {
                        fos = FileOutputStream(thumbnailFile)
                        // PNG is lossless, so the quality value of 100 has no effect on the
                        // output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        // fos stays null if the file could not be opened, and the safe calls then
                        // skip flush and close.
                        try {
                            fos?.flush()
                            fos?.close()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                    // Only the directory is passed; the file inside it is always named
                    // "thumbnail".
                    intent.putExtra("uk.velvavan.XboxDVRextra.screenshot_thumbnail_path",directory.absolutePath)
                }
                intent.putExtra("uk.velvavan.XboxDVRextra.screenshot", getScreenshot(adapterPosition))
                intent.putExtra("extra.gamertag", gamertag)

                it.context.startActivity(intent)
            }
            itemView.findViewById<RoundedButton>(R.id.roundedButtonPrimary).setOnClickListener {
                // Emits the screenshot of the row the button belongs to to subscribers of the save
                // subject.
                getSaveClickSubject().onNext(getScreenshot(adapterPosition))
            }
            itemView.findViewById<RoundedButton>(R.id.roundedButtonSecondary).setOnClickListener {
                getShareClickSubject().onNext(getScreenshot(adapterPosition))
            }
        }

        fun bind(screenshot: Screenshot, position: Int) {
            item.setupForScreenshot(screenshot)
            // The focused row shows the secondary progress and the selected row shows the main
            // progress; every other row has both hidden, so recycled views do not keep stale
            // indicators.
            if (focusedPosition == position) item.showSecondaryProgress() else item.hideSecondaryProgress()
            if (selectedPosition == position) item.showProgress() else item.hideProgress()
        }
    }
}
