/*
 * Shows a mutable list of games in a RecyclerView and reports user activity through two Rx
 * subjects. Clicks emit the tapped game, and each bind emits its row position so a subscriber can
 * react as the list scrolls. New games are appended to the backing list and announced to the view.
 */
package uk.velvavan.XboxDVR.gamesList

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.subjects.PublishSubject
import uk.velvavan.XboxDVR.R
import uk.velvavan.XboxDVR.gamesList.model.Game
import uk.velvavan.XboxDVR.gamesList.views.GameViewItem

class GamesListAdapter(
    private val gamesList: MutableList<Game>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * A PublishSubject emits only to observers subscribed at that moment, so events raised before
     * anyone subscribes are lost.
     */
    val gameClicks: PublishSubject<Game> = PublishSubject.create()
    val boundPositions: PublishSubject<Int> = PublishSubject.create()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.list_item_games_list, parent, false)

        return GameViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as GameViewHolder).bind(getItem(position), position)
        // Every bound position is reported to subscribers
        boundPositions.onNext(position)
    }

    fun addGames(games: List<Game>) {
        val currentLength = itemCount
        gamesList.addAll(games)
        // Reports the insertion at the old size; with 10 games and 3 added, position 10 is the one
        // notified.
        notifyItemInserted(currentLength)
    }

    override fun getItemCount(): Int {
        return gamesList.size
    }

    private fun getItem(position: Int): Game {
        return gamesList[position]
    }

    inner class GameViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val gameView: GameViewItem = itemView.findViewById(R.id.viewGame)

        init {
            // The position is looked up when the click happens rather than when the holder is
            // created, because holders are reused across rows.
            itemView.setOnClickListener { gameClicks.onNext(getItem(adapterPosition)) }
        }

        fun bind(game: Game, position: Int) {
            gameView.setupForGame(game)
        }
    }
}
