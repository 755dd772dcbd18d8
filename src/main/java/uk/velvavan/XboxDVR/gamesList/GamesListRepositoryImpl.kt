/*
 * Implements the presenter's repository by passing both the first-page and next-page requests to a
 * games list data source built with the given scheduler provider.
 */
package uk.velvavan.XboxDVR.gamesList

import io.reactivex.Observable
import app.api.ApiResponse
import uk.velvavan.XboxDVR.data.SchedulerProvider
import uk.velvavan.XboxDVR.gamesList.data.GamesListDataSource
import uk.velvavan.XboxDVR.gamesList.data.GamesListResponse

class GamesListRepositoryImpl(scheduler: SchedulerProvider) : GamesListPresenter.GamesListRepository {
	/**
	 * Each repository instance creates its own data source.
	 */
	private val dataSource = GamesListDataSource(scheduler)

	override fun getGames(xuid: String): Observable<ApiResponse<GamesListResponse>> = dataSource.getGamesList(xuid)

	override fun getGamesPage(xuid: String, continuationToken: String): Observable<ApiResponse<GamesListResponse>> =
		dataSource.getNextGamesList(xuid, continuationToken)

}
