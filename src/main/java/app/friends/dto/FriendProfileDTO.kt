/*
 * Carries one friend's profile from the friends list: gamertag, XUID, favourite flag, display
 * picture, presence state and text, and real name. Every field except isFavourite may be null.
 */
package app.friends.dto

import java.io.Serializable

data class FriendProfileDTO(
        val gamertag: String?,
        val xuid: String?,
        val isFavourite: Boolean,
        val displayPicRaw: String?,
        val presenceState: String?,
        val presenceText: String?,
        val realName: String?): Serializable {

    /**
     * Prints under the label ProfileDTO.
     */
    override fun toString(): String {
        return "ProfileDTO(gamertag=$gamertag, xuid=$xuid, isFavourite=$isFavourite, " +
                "displayPicRaw=$displayPicRaw, presenceState=$presenceState, presenceText=$presenceText, " +
                "realName=$realName)"
    }
}
