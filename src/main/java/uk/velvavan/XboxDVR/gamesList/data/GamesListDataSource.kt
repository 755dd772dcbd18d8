/*
 * Fetches a player's games list, either the first page or a following page chosen by a
 * continuation token, and turns the repository's DTO result into app models. Both public methods
 * share one pipeline: the repository result becomes an Observable, runs on the io scheduler, is
 * delivered on the main thread, and is then mapped. The mapping goes from toGamesListResponse to
 * toGames to toGame, keeping the success or error wrapping and putting defaults in place of null
 * fields.
 */
package uk.velvavan.XboxDVR.gamesList.data

import io.reactivex.Observable
import io.reactivex.functions.Function
import app.api.ApiResponse
import app.api.ErrorResponse
import app.api.SuccessResponse
import app.achievements.AchievementsRepository
import app.achievements.dto.GameDTO
import app.achievements.dto.GamesListResponseDTO
import uk.velvavan.XboxDVR.data.SchedulerProvider
import uk.velvavan.XboxDVR.gamesList.model.Game
import java.util.Date

class GamesListDataSource(private val scheduler: SchedulerProvider) {
    /**
     * Loads the first page. subscribeOn puts the repository call on io, and because observeOn
     * comes before map, the conversion also runs on the main thread.
     */
    fun getGamesList(xuid: String): Observable<ApiResponse<GamesListResponse>> =
            AchievementsRepository.getGamesListForXuid(xuid).toObservable()
                    .observeOn(scheduler.mainThread())
                    .subscribeOn(scheduler.io())
                    .map(object : Function<ApiResponse<GamesListResponseDTO>, ApiResponse<GamesListResponse>> {
                        // The error is rewrapped rather than cast because the type parameter
                        // changes. The when needs no else, since these are the only ApiResponse
                        // subtypes.
                        override fun apply(result: ApiResponse<GamesListResponseDTO>): ApiResponse<GamesListResponse> =
                                when (result) {
                                    is SuccessResponse -> SuccessResponse(
                                            toGamesListResponse(result.data)
                                    )
                                    is ErrorResponse -> ErrorResponse(result.error)
                                }
                    })

    /**
     * Runs the same pipeline as getGamesList, but passes in the token from an earlier
     * GamesListResponse to fetch the page after it.
     */
    fun getNextGamesList(xuid: String, continuationToken: String): Observable<ApiResponse<GamesListResponse>> =
            AchievementsRepository.getNextGamesForXUID(xuid, continuationToken).toObservable()
                    .observeOn(scheduler.mainThread())
                    .subscribeOn(scheduler.io())
                    .map(object : Function<ApiResponse<GamesListResponseDTO>, ApiResponse<GamesListResponse>> {
                        override fun apply(result: ApiResponse<GamesListResponseDTO>): ApiResponse<GamesListResponse> =
                                when (result) {
                                    is SuccessResponse -> SuccessResponse(
                                            toGamesListResponse(result.data)
                                    )
                                    is ErrorResponse -> ErrorResponse(result.error)
                                }
                    })

    private fun toGamesListResponse(dto: GamesListResponseDTO): GamesListResponse {
        return GamesListResponse(
                toGames(dto.titles),
                dto.pagingInfo?.continuationToken
        )
    }

    private fun toGames(list: List<GameDTO>?): List<Game> {
        // A null titles list becomes an empty list, and the order of the titles is kept.
        return list?.let {
            val games = mutableListOf<Game>()
            for (value in it) {
                games.add(toGame(value))
            }
            games.toList()
        } ?: emptyList()
    }

    /**
     * titleId is copied as it is. Missing text becomes an empty string, a missing lastUnlock
     * becomes the epoch date, and missing counts become 0.
     */
    private fun toGame(dto: GameDTO) = Game(
            titleId = dto.titleId,
            name = dto.name ?: "",
            titleType = dto.titleType ?: "",
            lastUnlock = dto.lastUnlock ?: Date(0),
            earnedAchievments = dto.earnedAchievements ?: 0,
            currentGamerscore = dto.currentGamerscore ?: 0,
            maxGamerscore = dto.maxGamerscore ?: 0
    )
}
