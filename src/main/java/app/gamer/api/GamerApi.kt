/*
 * Retrofit declaration of the profile lookup by gamertag, wrapped in Result so GamerRepository
 * sees network and HTTP failures as values.
 */
package app.gamer.api

import app.gamer.model.GamerResponseDTO
import io.reactivex.Observable
import retrofit2.adapter.rxjava2.Result
import retrofit2.http.GET
import retrofit2.http.Path

interface GamerApi {

    companion object

    @GET("v1/api/profile/gamertag/{gamertag}")
    fun getGamerForGamertag(@Path("gamertag") gamertag: String) : Observable<Result<GamerResponseDTO>>
}
