/*
 * success defaults to false, so a body left unfilled reads as a failure.
 */
package app.friends.dto

import java.io.Serializable

class FriendsListResponseDTO: Serializable {
    val success: Boolean = false
    val friends: List<FriendProfileDTO>? = null
    val error: String? = null
}
