package uk.velvavan.XboxDVR.data

import a.a.d.e_2
import a.a.i
import app.api.ApiResponse
import app.api.ErrorResponse
import app.api.SuccessResponse
import app.friends.FriendsService
import app.friends.dto.FriendProfileDTO
import app.friends.dto.FriendsListResponseDTO
import app.gamer.GamerService
import app.gamer.model.GamerDto
import app.gamer.model.GamerResponseDto
import uk.velvavan.XboxDVR.common.models.Profile
import uk.velvavan.XboxDVR.gamer.Gamer

class GamerRepository(private val scheduler: SchedulerProvider) {

    /**
     * Turns the service result into a Gamer. An ErrorResponse is passed on with its original
     * error.
     */
    fun fetchGamer(gamertag: String): i<ApiResponse<Gamer>> {
        return GamerService.getGamerForGamertag(gamertag).a(scheduler.mainThread())
                .b(scheduler.io()).a(e_2<ApiResponse<GamerResponseDto>, ApiResponse<Gamer>> { apiResponse ->
                    return@e_2 when (apiResponse) {
                        is SuccessResponse -> SuccessResponse<Gamer>(toGamerResponse(apiResponse.data))
                        is ErrorResponse -> ErrorResponse(apiResponse.error)
                    }
                })
    }

    /**
     * Only the nested gamer is kept. The rest of the response wrapper is dropped.
     */
    private fun toGamerResponse(gamerResponseDto: GamerResponseDto): Gamer {
        return toGamer(gamerResponseDto.gamer)
    }

    private fun toGamer(gamerDto: GamerDto): Gamer {
        return Gamer(gamerDto.gamertag, gamerDto.xuid, gamerDto.gamerscore, gamerDto.gamerPic)
    }

    fun fetchFriends(xuid: String): i<ApiResponse<List<Profile>>> {
        return FriendsService.getFriendsForXUID(xuid).a(scheduler.mainThread())
                .b(scheduler.io()).a(e_2<ApiResponse<FriendsListResponseDTO>, ApiResponse<List<Profile>>> { apiResponse ->
                    return@e_2 when (apiResponse) {
                        is SuccessResponse -> SuccessResponse<List<Profile>>(toFriendList(apiResponse.data))
                        is ErrorResponse -> ErrorResponse(apiResponse.error)
                    }
                })
    }

    /**
     * Result order is favourites first, then everyone else, with each group sorted by gamertag
     * ignoring case. For example, favourites "zed" and "Amy" with other "bob" give Amy, zed, bob.
     */
    private fun toFriendList(friendsListResponseDTO: FriendsListResponseDTO): List<Profile> {
        val favourites = mutableListOf<Profile>()
        val others = mutableListOf<Profile>()

        for (friendProfileDTO in friendsListResponseDTO.friends) {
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

        // distinct() drops any entry equal to an earlier one. The first occurrence keeps its
        // place, so a favourite wins over a later equal entry.
        return friends.distinct()
    }

    private fun toFriend(friendProfileDTO: FriendProfileDTO): Profile {
        // Removes every "&mode=Padding" from the picture URL. URLs without it pass through
        // unchanged.
        val displayPic = if (friendProfileDTO.displayPicRaw.contains("&mode=Padding")) {
            friendProfileDTO.displayPicRaw.replace("&mode=Padding", "")
        } else {
            friendProfileDTO.displayPicRaw
        }
        return Profile(friendProfileDTO.gamertag,
                friendProfileDTO.xuid,
                friendProfileDTO.isFavourite,
                displayPic,
                friendProfileDTO.presenceState,
                friendProfileDTO.presenceText,
                friendProfileDTO.realName)
    }
}
