/*
 * Maps a raw games-list Result to an ApiResponse. Only an HTTP-successful reply with a non-null
 * body whose success flag is true becomes a SuccessResponse carrying that body; every other case
 * yields an ErrorResponse with an empty ServiceError.
 */
package app.achievements

import app.achievements.dto.GamesListResponseDTO
import app.api.ApiResponse
import app.api.ErrorResponse
import app.api.ServiceError
import app.api.SuccessResponse
import io.reactivex.functions.Function
import retrofit2.adapter.rxjava2.Result

/**
 * Result mapper for games list response
 */
internal object GamesListResultMapper: Function<Result<GamesListResponseDTO>, ApiResponse<GamesListResponseDTO>> {

    override fun apply(t: Result<GamesListResponseDTO>): ApiResponse<GamesListResponseDTO> {
        return when {
            t.isError ->
                ErrorResponse(ServiceError())
            // Guards the non-null asserts below, because response() is null when the Result holds
            // a transport error.
            t.response() == null ->
                ErrorResponse(ServiceError())
            t.response()!!.isSuccessful && t.response()!!.body() != null ->
                if (t.response()!!.body()!!.success)
                    SuccessResponse(t.response()!!.body()!!)
                else
                    ErrorResponse(ServiceError())
            else ->
                ErrorResponse(ServiceError())
        }
    }
}
