/*
 * Fetches a gamer profile by gamertag and a friends list by xuid from remote services. It maps
 * their DTO responses into app models and passes errors through unchanged. Both calls do their
 * network work on the I/O scheduler and deliver on the main thread. Friends come back with
 * favourites first, each group sorted by gamertag ignoring case, with duplicates dropped.
 */
package uk.velvavan.XboxDVR.data

import io.reactivex.Observable
import io.reactivex.functions.Function
import app.api.ApiResponse
import app.api.ErrorResponse
import app.api.SuccessResponse
import app.friends.api.FriendsRepository as FriendsService
import app.friends.dto.FriendProfileDTO
import app.friends.dto.FriendsListResponseDTO
import app.gamer.api.GamerRepository as GamerService
import app.gamer.model.GamerDTO
import app.gamer.model.GamerResponseDTO
import uk.velvavan.XboxDVR.common.model.Profile
import uk.velvavan.XboxDVR.gamer.Gamer

class GamerRepository(private val scheduler: SchedulerProvider) {

    fun fetchGamer(gamertag: String): Observable<ApiResponse<Gamer>> {
        // subscribeOn moves the upstream work to io wherever it sits in the chain. Because
        // observeOn comes before map, the mapping itself runs on the main thread.
        return GamerService.getGamerForGamertag(gamertag).observeOn(scheduler.mainThread())
                .subscribeOn(scheduler.io()).map(Function<ApiResponse<GamerResponseDTO>, ApiResponse<Gamer>> { apiResponse ->
                    return@Function when (apiResponse) {
                        is SuccessResponse -> SuccessResponse<Gamer>(gamerFromResponse(apiResponse.data))
                        is ErrorResponse -> ErrorResponse(apiResponse.error)
                    }
                })
    }

    private fun gamerFromResponse(gamerResponseDto: GamerResponseDTO): Gamer {
        // A success response with no gamer gives a Gamer built from an empty GamerDTO, not an
        // error.
        return toGamer(gamerResponseDto.gamer ?: GamerDTO())
    }

    private fun toGamer(gamerDto: GamerDTO): Gamer {
        return Gamer(gamerDto.gamertag, gamerDto.xuid, gamerDto.gamerscore, gamerDto.gamerPic)
    }

    /**
     * Follows the same threading and error pass-through as fetchGamer.
     */
    fun fetchFriends(xuid: String): Observable<ApiResponse<List<Profile>>> {
        return FriendsService.getFriendsForXUID(xuid).observeOn(scheduler.mainThread())
                .subscribeOn(scheduler.io()).map(Function<ApiResponse<FriendsListResponseDTO>, ApiResponse<List<Profile>>> { apiResponse ->
                    return@Function when (apiResponse) {
                        is SuccessResponse -> SuccessResponse<List<Profile>>(toFriendList(apiResponse.data))
                        is ErrorResponse -> ErrorResponse(apiResponse.error)
                    }
                })
    }

    private fun toFriendList(friendsListResponseDTO: FriendsListResponseDTO): List<Profile> {
        val favourites = mutableListOf<Profile>()
        val others = mutableListOf<Profile>()

        // A null friends list yields an empty result.
        for (friendProfileDTO in friendsListResponseDTO.friends.orEmpty()) {
            // separate favourites from others
            if (friendProfileDTO.isFavourite) {
                favourites += toFriend(friendProfileDTO)
            } else {
                others += toFriend(friendProfileDTO)
            }
        }

        val friends = mutableListOf<Profile>()

        // sort favourites by gamertag ignoring case
        friends.addAll(favourites.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.gamertag }))

        // sort others by gamertag ignoring case
        friends.addAll(others.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.gamertag }))

        // distinct relies on Profile's equals and keeps the first occurrence of each entry, so the
        // order above is kept.
        return friends.distinct()
    }

    private fun toFriend(friendProfileDTO: FriendProfileDTO): Profile {
        // Every "&mode=Padding" is removed, so "pic?w=64&mode=Padding" becomes "pic?w=64". A null
        // raw value gives an empty string.
        val displayPic = if (friendProfileDTO.displayPicRaw.orEmpty().contains("&mode=Padding")) {
            friendProfileDTO.displayPicRaw.orEmpty().replace("&mode=Padding", "")
        } else {
            friendProfileDTO.displayPicRaw.orEmpty()
        }
        // Null string fields become empty strings, while realName is passed through as it is.
        return Profile(friendProfileDTO.gamertag.orEmpty(),
                friendProfileDTO.xuid.orEmpty(),
                friendProfileDTO.isFavourite,
                displayPic,
                friendProfileDTO.presenceState.orEmpty(),
                friendProfileDTO.presenceText.orEmpty(),
                friendProfileDTO.realName)
    }
}
