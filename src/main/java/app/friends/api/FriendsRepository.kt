/*
 * Builds a FriendsApi through ApiClient and maps its raw Retrofit results into ApiResponse values
 * for callers.
 */
package app.friends.api

import io.reactivex.Observable

import com.google.gson.Gson

import app.api.ApiClient
import app.api.ApiResponse
import app.friends.dto.FriendsListResponseDTO

object FriendsRepository {
    // GEt friends for xuid
    fun getFriendsForXUID(xuid: String): Observable<ApiResponse<FriendsListResponseDTO>> {
        // A new service with a fresh Gson is built on every call; nothing is cached between
        // requests.
        val api = ApiClient.createService(FriendsApi::class.java, Gson())
        val result = api.getFriendsListForXUID(xuid)

        return result.map(FriendsResultMapper)
    }
}
