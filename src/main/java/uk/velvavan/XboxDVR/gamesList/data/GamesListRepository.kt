package uk.velvavan.XboxDVR.gamesList.data

import a.a.d.e_2
import a.a.i
import app.api.ApiResponse
import app.api.ErrorResponse
import app.api.SuccessResponse
import app.api.games.GamesListService
import app.achievements.dto.GameDTO
import app.achievements.dto.GamesListResponseDTO
import uk.velvavan.XboxDVR.scheduling.SchedulerProvider
import uk.velvavan.XboxDVR.gamesList.model.Game

/**
 * Maps service DTOs to app models; both fetch methods share the same mapping and scheduler calls.
 */
class GamesListRepository(private val scheduler: SchedulerProvider) {
    fun getGamesList(xuid: String): i<ApiResponse<GamesListResponse>> =
            GamesListService.getGamesListForXuid(xuid)
                    .a(scheduler.mainThread())
                    .b(scheduler.io())
                    .a(object : e_2<ApiResponse<GamesListResponseDTO>, ApiResponse<GamesListResponse>> {
                        // Only a successful payload is converted; an error result is rebuilt
                        // carrying the same error and no data.
                        override fun apply(result: ApiResponse<GamesListResponseDTO>): ApiResponse<GamesListResponse> =
                                when (result) {
                                    is SuccessResponse -> SuccessResponse(
                                            toGamesListResponse(result.data)
                                    )
                                    is ErrorResponse -> ErrorResponse(result.error)
                                }
                    })

    /**
     * Fetches the page after the one whose continuationToken is passed; results map exactly as in
     * getGamesList.
     */
    fun getNextGamesList(xuid: String, continuationToken: String): i<ApiResponse<GamesListResponse>> =
            GamesListService.getNextGamesForXUID(xuid, continuationToken)
                    .a(scheduler.mainThread())
                    .b(scheduler.io())
                    .a(object : e_2<ApiResponse<GamesListResponseDTO>, ApiResponse<GamesListResponse>> {
                        override fun apply(result: ApiResponse<GamesListResponseDTO>): ApiResponse<GamesListResponse> =
                                when (result) {
                                    is SuccessResponse -> SuccessResponse(
                                            toGamesListResponse(result.data)
                                    )
                                    is ErrorResponse -> ErrorResponse(result.error)
                                }
                    })

    /**
     * The continuation token is copied unchanged so the next page can be requested with it.
     */
    private fun toGamesListResponse(dto: GamesListResponseDTO): GamesListResponse {
        return GamesListResponse(
                toGames(dto.titles),
                dto.pagingInfo.continuationToken
        )
    }

    /**
     * A null title list yields an empty list rather than null; input order is kept.
     */
    private fun toGames(list: List<GameDTO>?): List<Game> {
        return list?.let {
            val games = mutableListOf<Game>()
            for (value in it) {
                games.add(toGame(value))
            }
            games.toList()
        } ?: emptyList()
    }

    /**
     * Missing counts default to 0, so a title without gamerscore data reports 0 of 0.
     */
    private fun toGame(dto: GameDTO) = Game(
            titleId = dto.titleId,
            name = dto.name,
            titleType = dto.titleType,
            lastUnlock = dto.lastUnlock,
            earnedAchievments = dto.earnedAchievements ?: 0,
            currentGamerscore = dto.currentGamerscore ?: 0,
            maxGamerscore = dto.maxGamerscore ?: 0
    )
}
