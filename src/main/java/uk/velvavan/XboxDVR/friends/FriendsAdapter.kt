/*
 * Shows a fixed list of Profile friends in a RecyclerView, inflating the same friend row layout
 * for each and filling it through FriendViewItem's friend-profile setup. onCreateViewHolder and
 * onBindViewHolder delegate to createFriendHolder and bindHolder, and each holder emits its row's
 * Profile through clickSubject when tapped, with no long-press handling.
 */
package uk.velvavan.XboxDVR.friends

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import io.reactivex.subjects.PublishSubject

import uk.velvavan.XboxDVR.R
import uk.velvavan.XboxDVR.common.model.Profile
import uk.velvavan.XboxDVR.friends.view.FriendViewItem

class FriendsAdapter(private val friends: List<Profile>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val clickSubject: PublishSubject<Profile> = PublishSubject.create()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createFriendHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because createFriendHolder is the only source of holders.
        bindHolder(holder as FriendViewHolder, position)
    }

    override fun getItemCount(): Int {
        return friends.size
    }

    fun createFriendHolder(parent: ViewGroup, viewType: Int): FriendViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_friends, parent, false)
        return FriendViewHolder(view)
    }

    fun bindHolder(holder: FriendViewHolder, position: Int) {
        holder.bindFriend(friends[position])
    }

    inner class FriendViewHolder : RecyclerView.ViewHolder {

        private val friendView: FriendViewItem

        constructor(itemView: View) : super(itemView) {
            this.friendView = itemView.findViewById(R.id.viewFriend)
            itemView.setOnClickListener {
                // The list is read at click time through adapterPosition rather than from the
                // bound Profile, so a reused holder reports its current row.
                clickSubject.onNext(friends[adapterPosition])
            }
        }

        fun bindFriend(friend: Profile) {
            friendView.setupForFriendProfile(friend)
        }
    }
}
