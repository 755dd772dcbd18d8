/*
 * Shows a fixed list of game clips in a RecyclerView and turns taps on each row's play, save, edit
 * and share buttons into events on four PublishSubjects that callers subscribe to. Outside code
 * marks a clip through paired set and clear methods, which look the clip up by videoId, store its
 * index in one of three position fields and ask RecyclerView to rebind that row. The inner view
 * holder's bind then compares its row position with those fields to decide which progress
 * indicators to show. Each field holds at most one row at a time.
 */
package uk.velvavan.XboxDVR.clips

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.subjects.PublishSubject
import uk.velvavan.XboxDVR.R
import uk.velvavan.XboxDVR.clips.model.GameClip
import uk.velvavan.XboxDVR.clips.view.GameClipViewItem
import uk.velvavan.XboxDVR.common.view.RoundedButton

/**
 * The list is read by index for binding and click lookups and is never changed here, so positions
 * stored below stay valid only while it keeps the same order.
 */
class GameClipAdapter(private val gameClips: List<GameClip>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var viewType: Int = 0

    /**
     * Each subject emits the clip whose button was tapped; nothing is replayed, so only taps made
     * after subscribing are seen.
     */
    val playClicks: PublishSubject<GameClip> = PublishSubject.create<GameClip>()
    val editClicks: PublishSubject<GameClip> = PublishSubject.create<GameClip>()
    val shareClicks: PublishSubject<GameClip> = PublishSubject.create<GameClip>()
    val downloadClicks: PublishSubject<GameClip> = PublishSubject.create<GameClip>()

    // Positions of the items whose progress indicators are shown, NO_POSITION when none
    var selectedPosition: Int = RecyclerView.NO_POSITION
        private set
    /**
     * Only the mark and clear methods below change these fields, and each clear method sets its
     * field back to NO_POSITION whichever row it held.
     */
    var highlightedPosition: Int = RecyclerView.NO_POSITION
        private set
    var pendingPosition: Int = RecyclerView.NO_POSITION
        private set

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder =
        GameClipViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.list_item_gameclip,
                parent, false
            )
        )

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as GameClipViewHolder).bindItem(
            position
        )
    }

    /**
     * Pairs the clip at this position with the same position, so bind can compare it against the
     * three stored fields.
     */
    private fun GameClipViewHolder.bindItem(position: Int) {
        bind(getClip(position), position)
    }

    fun highlight(gameClip: GameClip) {
        // indexOfFirst returns -1 when no clip has that videoId, which equals
        // RecyclerView.NO_POSITION, so an unknown clip changes nothing; with clips [A, B, C],
        // highlighting B stores 1.
        val position = gameClips.indexOfFirst { it.videoId == gameClip.videoId }
        if (position != RecyclerView.NO_POSITION) {
            highlightedPosition = position
            // notifyItemChanged makes RecyclerView call onBindViewHolder for this row again, which
            // is what shows the new indicator.
            notifyItemChanged(position)
        }
    }

    /**
     * The field is reset to NO_POSITION even if another clip held it; only the given clip's row is
     * rebound.
     */
    fun clearHighlight(gameClip: GameClip) {
        val position = gameClips.indexOfFirst { it.videoId == gameClip.videoId }
        if (position != RecyclerView.NO_POSITION) {
            highlightedPosition = RecyclerView.NO_POSITION
            notifyItemChanged(position)
        }
    }

    fun select(gameClip: GameClip) {
        val position = gameClips.indexOfFirst { it.videoId == gameClip.videoId }
        if (position != RecyclerView.NO_POSITION) {
            selectedPosition = position
            notifyItemChanged(position)
        }
    }

    fun deselect(gameClip: GameClip) {
        val position = gameClips.indexOfFirst { it.videoId == gameClip.videoId }
        if (position != RecyclerView.NO_POSITION) {
            selectedPosition = RecyclerView.NO_POSITION
            notifyItemChanged(position)
        }
    }

    fun markPending(gameClip: GameClip) {
        val position = gameClips.indexOfFirst { it.videoId == gameClip.videoId }
        if (position != RecyclerView.NO_POSITION) {
            pendingPosition = position
            notifyItemChanged(position)
        }
    }

    fun clearPending(gameClip: GameClip) {
        val position = gameClips.indexOfFirst { it.videoId == gameClip.videoId }
        if (position != RecyclerView.NO_POSITION) {
            pendingPosition = RecyclerView.NO_POSITION
            notifyItemChanged(position)
        }
    }

    override fun getItemCount(): Int = gameClips.size

    /**
     * viewType is never reassigned, so every row reports the same type and shares one holder pool.
     */
    override fun getItemViewType(position: Int): Int = viewType

    private fun getClip(position: Int) = gameClips[position]

    inner class GameClipViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val clipView: GameClipViewItem =
            itemView.findViewById<GameClipViewItem>(R.id.viewGameClip)

        /**
         * The clip is looked up by adapterPosition when the click happens, not when the holder is
         * created, so a recycled holder emits the clip it currently shows; a button missing from
         * the layout is skipped by the safe call.
         */
        init {
            itemView.findViewById<ImageButton>(R.id.imageViewGameClip)?.setOnClickListener {
                playClicks.onNext(getClip(adapterPosition))
            }
            itemView.findViewById<RoundedButton>(R.id.buttonSaveGameClip)?.setOnClickListener {
                downloadClicks.onNext(getClip(adapterPosition))
            }
            itemView.findViewById<RoundedButton>(R.id.buttonEditGameClip)?.setOnClickListener {
                editClicks.onNext(getClip(adapterPosition))
            }
            itemView.findViewById<RoundedButton>(R.id.buttonShareGameClip)?.setOnClickListener {
                shareClicks.onNext(getClip(adapterPosition))
            }
        }

        /**
         * Each indicator is shown or hidden explicitly because holders are reused, so a recycled
         * row would otherwise keep the previous row's progress state.
         */
        fun bind(gameClip: GameClip, position: Int) {
            clipView.setupForGameClip(gameClip)
            if (selectedPosition == position) {
                clipView.showShareProgress()
            } else {
                clipView.hideShareProgress()
            }
            if (highlightedPosition == position) {
                clipView.showDownloadProgress()
            } else {
                clipView.hideDownloadProgress()
            }
            if (pendingPosition == position) {
                clipView.showEditProgress()
            } else {
                clipView.hideEditProgress()
            }
        }
    }
}
