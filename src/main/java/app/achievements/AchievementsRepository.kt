package app.achievements

import app.achievements.dto.GamesListResponseDTO
import app.api.ApiClient
import app.api.ApiResponse
import com.google.gson.Gson
import io.reactivex.Single

/**
 * Achievements repository
 */
object AchievementsRepository {

    fun getGamesListForXuid(xuid: String): Single<ApiResponse<GamesListResponseDTO>> {
        // createService is called on every request. Failures reach subscribers as ErrorResponse
        // values rather than Rx errors, because Result wraps them.
        return ApiClient.createService(AchievementsService::class.java, Gson())
                .getGamesListForXUID(xuid)
                .map(GamesListResultMapper)
    }

    fun getNextGamesForXUID(xuid: String, continuationToken: String): Single<ApiResponse<GamesListResponseDTO>> {
        return ApiClient.createService(AchievementsService::class.java, Gson())
                .getMoreGamesForXUID(xuid, continuationToken)
                .map(NextGamesResultMapper)
    }
}
