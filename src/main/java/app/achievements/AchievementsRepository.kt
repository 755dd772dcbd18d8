/*
 * Fetches a gamer's list of played titles, later pages of that list, and the achievements for one
 * title from the achievements API. Each call asks ApiClient.createService for a service with a
 * fresh Gson, sends one request, and passes the Retrofit Result through a mapper that turns every
 * outcome into an ApiResponse.
 */
package app.achievements

import app.achievements.dto.GamesListResponseDTO
import app.api.ApiClient
import app.api.ApiResponse
import app.api.achievements.model.AchievementsResult
import com.google.gson.Gson
import io.reactivex.Observable
import io.reactivex.Single

/**
 * Achievements repository
 */
object AchievementsRepository {

    fun getGamesListForXuid(xuid: String): Single<ApiResponse<GamesListResponseDTO>> {
        return ApiClient.createService(AchievementsService::class.java, Gson())
                .getGamesListForXUID(xuid)
                .map(GamesListResultMapper)
    }

    /**
     * Uses the same endpoint as the first page, adds the continuationToken query parameter, and
     * applies NextGamesResultMapper's identical checks.
     */
    fun getNextGamesForXUID(xuid: String, continuationToken: String): Single<ApiResponse<GamesListResponseDTO>> {
        return ApiClient.createService(AchievementsService::class.java, Gson())
                .getMoreGamesForXUID(xuid, continuationToken)
                .map(NextGamesResultMapper)
    }
}

/**
 * Achievements of one title for one gamer.
 */
fun AchievementsService.Companion.getAchievementsForGame(xuid: String, titleId: String): Observable<ApiResponse<AchievementsResult>> {
    // The Single is turned into an Observable that emits one ApiResponse and then completes.
    return ApiClient.createService(AchievementsService::class.java, Gson())
            .getAchievementsForTitle(xuid, titleId)
            .map(AchievementsResultMapper)
            .toObservable()
}
