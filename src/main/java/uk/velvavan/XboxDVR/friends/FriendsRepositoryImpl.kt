/*
 * Adapts a GamerRepository, built with the given SchedulerProvider, to the presenter's
 * FriendsRepository by forwarding both calls unchanged.
 */
package uk.velvavan.XboxDVR.friends

import uk.velvavan.XboxDVR.data.GamerRepository
import uk.velvavan.XboxDVR.data.SchedulerProvider

class FriendsRepositoryImpl(scheduler: SchedulerProvider) : FriendsPresenter.FriendsRepository {
    private val gamerRepository: GamerRepository = GamerRepository(scheduler)

    override fun fetchFriends(xuid: String) = gamerRepository.fetchFriends(xuid)
    override fun findGamer(gamertag: String) = gamerRepository.fetchGamer(gamertag)
}
