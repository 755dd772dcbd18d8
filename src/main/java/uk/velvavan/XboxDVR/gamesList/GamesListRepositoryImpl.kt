package uk.velvavan.XboxDVR.gamesList

import a.a.i
import app.api.d_2
import uk.velvavan.XboxDVR.scheduler.SchedulerProvider
import uk.velvavan.XboxDVR.gamesList.api.GamesListApi
import uk.velvavan.XboxDVR.gamesList.api.GamesListResponse

class GamesListRepositoryImpl(scheduler: SchedulerProvider) : GamesListPresenter.GamesListRepository {
	private val api = GamesListApi(scheduler)

	/**
	 * Pass-throughs; the continuation token for paging is kept by the presenter, not here.
	 */
	override fun getGames(xuid: String): i<d_2<GamesListResponse>> = api.getGamesList(xuid)

	override fun getGamesPage(xuid: String, continuationToken: String): i<d_2<GamesListResponse>> =
		api.getNextGamesList(xuid, continuationToken)

}
