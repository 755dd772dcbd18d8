/*
 * Fetches a gamer's achievements for one title through AchievementsService and maps the service
 * model into the app's own Achievement list. getAchievements runs the call on the io scheduler,
 * delivers results on the main thread and keeps the ApiResponse shape. Successes have their data
 * converted by toResponse and toAchievements, while errors pass through with the same error.
 */
package uk.velvavan.XboxDVR.achievements.data

import io.reactivex.Observable
import app.api.ApiResponse
import app.api.ErrorResponse
import app.api.SuccessResponse
import app.achievements.AchievementsService
import app.achievements.getAchievementsForGame
import app.api.achievements.model.AchievementData
import app.api.achievements.model.AchievementsResult
import io.reactivex.functions.Function
import uk.velvavan.XboxDVR.achievements.model.Achievement
import uk.velvavan.XboxDVR.data.SchedulerProvider

class AchievementsDataSource(private val schedulerProvider: SchedulerProvider) {


    fun getAchievements(titleId: String, xuid: String): Observable<ApiResponse<AchievementsResponse>> {
        // The service takes xuid before titleId, which is the reverse of this method's parameter
        // order.
        return AchievementsService.getAchievementsForGame(xuid, titleId)
                .observeOn(schedulerProvider.mainThread())
                .subscribeOn(schedulerProvider.io())
                // converts the service result into the app's response model
                .map(Function<ApiResponse<AchievementsResult>, ApiResponse<AchievementsResponse>> { response ->
                    when (response) {
                        is SuccessResponse -> SuccessResponse(toResponse(response.data))
                        is ErrorResponse -> ErrorResponse(response.error)
                    }
                })

    }

    private fun toResponse(response: AchievementsResult) =
            AchievementsResponse(toAchievements(response.achievements))

    /**
     * A null list from the service becomes an empty list, so the presenter shows its empty state
     * instead of failing.
     */
    private fun toAchievements(achievements: List<AchievementData>?): List<Achievement> {
        achievements?.let {
            val result = mutableListOf<Achievement>()
            for (achievement: AchievementData in achievements) {
                result.add(toAchievement(achievement))
            }
            return result.toList()
        }
        return emptyList()
    }

    /**
     * Copies the six fields one to one; progression is passed on unchanged, and the presenter's
     * sorts read it.
     */
    private fun toAchievement(achievement: AchievementData): Achievement =
            Achievement(
                    achievement.name,
                    achievement.description,
                    achievement.progressState,
                    achievement.progression,
                    achievement.mediaAssets,
                    achievement.rewards)


}
