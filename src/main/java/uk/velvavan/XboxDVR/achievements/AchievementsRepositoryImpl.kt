/*
 * Adapts the presenter's Repository to an AchievementsDataSource built from the given scheduler
 * provider, turning the numeric title id into the string the data source takes.
 */
package uk.velvavan.XboxDVR.achievements

import io.reactivex.Observable
import app.api.ApiResponse
import uk.velvavan.XboxDVR.achievements.data.AchievementsDataSource
import uk.velvavan.XboxDVR.achievements.data.AchievementsResponse
import uk.velvavan.XboxDVR.data.SchedulerProvider

class AchievementsRepositoryImpl(scheduler: SchedulerProvider) : AchievementsPresenter.Repository {

    private val dataSource: AchievementsDataSource = AchievementsDataSource(scheduler)

    override fun getAchievements(titleId: Int, xuid: String): Observable<ApiResponse<AchievementsResponse>> {
        return dataSource.getAchievements(titleId.toString(), xuid)
    }

}
