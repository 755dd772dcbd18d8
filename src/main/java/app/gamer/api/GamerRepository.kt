/*
 * Fetches a gamer profile by gamertag through GamerApi and maps Retrofit's Result wrapper to the
 * app's ApiResponse. Callers get a SuccessResponse holding the whole GamerResponseDTO, or an
 * ErrorResponse. Nothing is requested until the returned Observable is subscribed.
 */
package app.gamer.api

import app.api.ApiClient
import app.api.ApiResponse
import app.api.ErrorResponse
import app.api.ServiceError
import app.api.SuccessResponse
import app.gamer.model.GamerResponseDTO
import com.google.gson.Gson
import io.reactivex.Observable
import retrofit2.adapter.rxjava2.Result

object GamerRepository {

    fun getGamerForGamertag(gamertag: String): Observable<ApiResponse<GamerResponseDTO>> {
        return ApiClient.createService(GamerApi::class.java, Gson())
                .getGamerForGamertag(gamertag)
                .map(fun(result: Result<GamerResponseDTO>): ApiResponse<GamerResponseDTO> {
                    // Network failures show up as isError with no response, and non-2xx replies
                    // fail isSuccessful; both end in the generic error at the bottom.
                    if (!result.isError && result.response() != null) {
                        val response = result.response()
                        if (response?.isSuccessful == true) {
                            val body = response.body()
                            if (body != null) {
                                if (body.success)
                                    return SuccessResponse(body)
                                else if (!body.success && !body.error.isNullOrBlank()) {
                                    return ErrorResponse(ServiceError("0", body.error))
                                }
                            }
                        }
                    }
                    return ErrorResponse(ServiceError())
                })
    }

}
