/*
 * Shows a fixed list of Gamer favourites in a RecyclerView, one inflated friend row per item,
 * filled through FriendViewItem. onCreateViewHolder and onBindViewHolder hand off to
 * createFavouriteHolder and bindHolder, and each holder sends its row's Gamer through one of the
 * adapter's two subjects on a tap or a long press.
 */
package uk.velvavan.XboxDVR.friends

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import io.reactivex.subjects.PublishSubject

import uk.velvavan.XboxDVR.R
import uk.velvavan.XboxDVR.friends.view.FriendViewItem
import uk.velvavan.XboxDVR.gamer.Gamer

class FavouritesAdapter(private val favourites: List<Gamer>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * PublishSubject keeps no history, so subscribers see only clicks made after they subscribe.
     */
    val clickSubject: PublishSubject<Gamer> = PublishSubject.create()
    val longClickSubject: PublishSubject<Gamer> = PublishSubject.create()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createFavouriteHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever builds FavouriteViewHolder.
        bindHolder(holder as FavouriteViewHolder, position)
    }

    override fun getItemCount(): Int {
        return favourites.size
    }

    fun createFavouriteHolder(parent: ViewGroup, viewType: Int): FavouriteViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_friends, parent, false)
        return FavouriteViewHolder(view)
    }

    fun bindHolder(holder: FavouriteViewHolder, position: Int) {
        holder.bindFavourite(favourites[position])
    }

    inner class FavouriteViewHolder : RecyclerView.ViewHolder {

        private val friendView: FriendViewItem

        constructor(itemView: View) : super(itemView) {
            this.friendView = itemView.findViewById(R.id.viewFriend)
            itemView.setOnClickListener {
                // The Gamer is looked up at click time from adapterPosition, so a recycled holder
                // reports the row it currently shows.
                clickSubject.onNext(favourites[adapterPosition])
            }
            itemView.setOnLongClickListener {
                longClickSubject.onNext(favourites[adapterPosition])
                // Returning true consumes the long press.
                true
            }
        }

        fun bindFavourite(favourite: Gamer) {
            friendView.setupForFavourite(favourite)
        }

    }
}
