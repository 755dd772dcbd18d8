/*
 * Implements LoginDataSource by delegating the fetch to GamerRepository and storing the chosen
 * gamer in CurrentUserStore. The fetch is subscribed on the io scheduler and its results are
 * delivered on the main thread.
 */
package uk.velvavan.XboxDVR.login

import io.reactivex.Observable
import android.content.Context
import app.api.ApiResponse
import uk.velvavan.XboxDVR.data.CurrentUserStore
import uk.velvavan.XboxDVR.data.GamerRepository
import uk.velvavan.XboxDVR.data.SchedulerProvider
import uk.velvavan.XboxDVR.gamer.Gamer
import uk.velvavan.XboxDVR.login.LoginPresenter.LoginDataSource

class LoginRepository(private val scheduler: SchedulerProvider,
                      private val context: Context) : LoginDataSource {

    private val gamerRepository = GamerRepository(scheduler)

    override fun fetchGamer(gamertag: String): Observable<ApiResponse<Gamer>> =
            gamerRepository.fetchGamer(gamertag)
                    .observeOn(scheduler.mainThread())
                    .subscribeOn(scheduler.io())

    override fun saveGamer(gamer: Gamer) {
        // A new CurrentUserStore is built from the context on each save.
        CurrentUserStore(context).setGamer(gamer)
    }
}
