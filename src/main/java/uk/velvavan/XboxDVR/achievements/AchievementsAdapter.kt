/*
 * Binds a fixed list of achievements to rows that each hold an AchievementViewItem, and publishes
 * a tapped row's achievement through clickSubject. Row clicks are wired once per holder at
 * creation, while the row's content is refreshed on every bind.
 */
package uk.velvavan.XboxDVR.achievements

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import io.reactivex.subjects.PublishSubject

import uk.velvavan.XboxDVR.R
import uk.velvavan.XboxDVR.achievements.model.Achievement
import uk.velvavan.XboxDVR.achievements.views.AchievementViewItem

class AchievementsAdapter(private val achievements: List<Achievement>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * A PublishSubject delivers only to observers subscribed at the moment of the click; earlier
     * clicks are not replayed.
     */
    val clickSubject: PublishSubject<Achievement> = PublishSubject.create()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_achievement, parent, false)
        return AchievementViewHolder(view)
    }

    /**
     * The cast holds because onCreateViewHolder only ever returns AchievementViewHolder, whatever
     * the viewType.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        onBindViewHolder(holder as AchievementViewHolder, position)
    }

    private fun onBindViewHolder(holder: AchievementViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun getItemCount() = achievements.size

    private fun getItem(position: Int) = achievements[position]

    /**
     * Declared inner so that its click listener can reach clickSubject and getItem on the owning
     * adapter.
     */
    inner class AchievementViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val achievementView: AchievementViewItem = itemView.findViewById(R.id.viewAchievement)

        init {
            // emits the achievement at this holder's position
            itemView.setOnClickListener { clickSubject.onNext(getItem(adapterPosition)) }
        }

        fun bind(achievement: Achievement) {
            achievementView.setupForAchievement(achievement)
        }
    }

}
