package uk.velvavan.XboxDVR.friends

import uk.velvavan.XboxDVR.data.GamerRepository
import uk.velvavan.XboxDVR.data.SchedulerProvider

/**
 * Delegates both calls to a GamerRepository built with the given scheduler; lookup maps to
 * fetchGamer.
 */
class FriendsRepositoryImpl(scheduler: SchedulerProvider) : FriendsPresenter.FriendsRepository {
    private val api: GamerRepository = GamerRepository(scheduler)

    override fun fetchFriends(xuid: String) = api.fetchFriends(xuid)
    override fun findGamer(gamertag: String) = api.fetchGamer(gamertag)
}
