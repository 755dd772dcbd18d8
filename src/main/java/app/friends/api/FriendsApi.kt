/*
 * Declares the Retrofit endpoint that fetches a friends list by XUID and emits it as an Observable
 * of Result.
 */
package app.friends.api

import io.reactivex.Observable

import retrofit2.adapter.rxjava2.Result

import retrofit2.http.GET
import retrofit2.http.Path

import app.friends.dto.FriendsListResponseDTO

interface FriendsApi {
    companion object

    // XUID
    @GET("api/friends/new/xuid/{xuid}")
    fun getFriendsListForXUID(@Path("xuid") xuid: String): Observable<Result<FriendsListResponseDTO>>
}
