package uk.velvavan.XboxDVR.gamesList

import io.reactivex.Observable
import app.api.ApiResponse
import uk.velvavan.XboxDVR.data.SchedulerProvider
import uk.velvavan.XboxDVR.gamesList.data.GamesListRepository
import uk.velvavan.XboxDVR.gamesList.data.GamesListResponse

class GamesListRepositoryImpl(scheduler: SchedulerProvider) : GamesListPresenter.GamesListRepository {
	private val api = GamesListRepository(scheduler)

	/**
	 * Pass-throughs; the continuation token for paging is kept by the presenter, not here.
	 */
	override fun getGames(xuid: String): Observable<ApiResponse<GamesListResponse>> = api.getGamesList(xuid)

	override fun getGamesPage(xuid: String, continuationToken: String): Observable<ApiResponse<GamesListResponse>> =
		api.getNextGamesList(xuid, continuationToken)

}
