/*
 * Shows one row for a person in a friends list: a resized gamer picture, a gamertag, and either a
 * presence line coloured by online state or a favourite icon. Inflation and theme tinting happen
 * once at construction. A caller then fills the row through one of two setup methods, depending on
 * whether it holds a Profile or a Gamer.
 */
package uk.velvavan.XboxDVR.friends.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.squareup.picasso.Picasso
import uk.velvavan.XboxDVR.R
import uk.velvavan.XboxDVR.common.extensions.getThemeColor
import uk.velvavan.XboxDVR.common.model.Profile
import uk.velvavan.XboxDVR.common.view.IconTextView
import uk.velvavan.XboxDVR.gamer.Gamer

class FriendViewItem(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
        ConstraintLayout(context, attrs, defStyle) {
    /**
     * Pixel size that Picasso resizes each gamer picture to, used for both width and height in
     * both setup paths.
     */
    private val imageSize = 120

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    init {
        // Inflates the row layout with this view as its root, so every later findViewById finds
        // the child views; theme colours can only be applied after this.
        LayoutInflater.from(context).inflate(R.layout.view_friend_item, this)
        applyThemeColors()
    }

    private fun applyThemeColors() {
        context?.let { findViewById<ImageView>(R.id.imageViewGamerPic)?.background?.setTint(it.getThemeColor(R.attr.backgrounds)) }
        // Clips the picture to its background's outline, so the image takes the shape of the
        // tinted background.
        findViewById<ImageView>(R.id.imageViewGamerPic).clipToOutline = true
        context?.let { findViewById<TextView>(R.id.textViewGamerTag)?.setTextColor(it.getThemeColor(R.attr.text)) }
        findViewById<TextView>(R.id.textViewGamerTag).setSingleLine(true)
        findViewById<TextView>(R.id.textViewGamerPresence).setSingleLine(true)
    }

    fun setupForFriendProfile(profile: Profile) {
        Picasso.get().load(profile.displayPic)
            .resize(imageSize, imageSize)
            .into(findViewById<ImageView>(R.id.imageViewGamerPic))
        findViewById<TextView>(R.id.textViewGamerTag).text = profile.gamertag
        findViewById<TextView>(R.id.textViewGamerPresence).text = profile.presenceText
        setupPresenceTextColorForFriend(profile)

        //The favourite icon is not shown for friend profiles.
        findViewById<IconTextView>(R.id.iconTextViewFavourite).visibility = View.GONE
    }

    fun setupForFavourite(gamer: Gamer) {
        Picasso.get().load(gamer.gamerpic)
            .resize(imageSize, imageSize)
            .into(findViewById<ImageView>(R.id.imageViewGamerPic))
        // Presence text and its colour are left unchanged here, so the presence line keeps
        // whatever it last held.
        findViewById<TextView>(R.id.textViewGamerTag).text = gamer.gamertag

        //The favourite icon is shown for favourites.
        findViewById<IconTextView>(R.id.iconTextViewFavourite).visibility = View.VISIBLE
    }

    private fun setupPresenceTextColorForFriend(profile: Profile) {
        // Only the exact string Offline picks the subtitle colour; any other state, including a
        // differently cased one, gets the brand colour.
        if (profile.presenceState == "Offline") {
            context?.let { findViewById<TextView>(R.id.textViewGamerPresence)?.setTextColor(it.getThemeColor(R.attr.textSubtitle)) }
        } else {
            context?.let { findViewById<TextView>(R.id.textViewGamerPresence)?.setTextColor(it.getThemeColor(R.attr.brandSecondary)) }
        }
    }
}
