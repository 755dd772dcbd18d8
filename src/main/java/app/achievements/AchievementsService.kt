/*
 * Retrofit interface for the achievements endpoints. Every method returns a Single of Result, so
 * transport failures and non-2xx replies reach the mappers as values rather than as stream errors.
 */
package app.achievements

import app.achievements.dto.GamesListResponseDTO
import app.api.achievements.model.AchievementsResult
import io.reactivex.Single
import retrofit2.adapter.rxjava2.Result
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Service APIs for achievements
 */
interface AchievementsService {

    @GET("api/achievements/xuid/{xuid}")
    fun getGamesListForXUID(@Path("xuid") xuid: String): Single<Result<GamesListResponseDTO>>

    /**
     * Same path as the first-page call, with the token added as a continuationToken query
     * parameter.
     */
    @GET("api/achievements/xuid/{xuid}")
    fun getMoreGamesForXUID(@Path("xuid") xuid: String,
                            @Query("continuationToken") continuationToken: String): Single<Result<GamesListResponseDTO>>

    @GET("api/achievements/xuid/{xuid}/title/{titleId}")
    fun getAchievementsForTitle(@Path("xuid") xuid: String,
                                @Path("titleId") titleId: String): Single<Result<AchievementsResult>>

    /**
     * Empty companion that serves as the receiver for the getAchievementsForGame extension.
     */
    companion object
}
