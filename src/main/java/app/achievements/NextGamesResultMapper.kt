/*
 * Maps a Result for a follow-up games page to an ApiResponse using the same checks as the
 * first-page mapper. The branches are tried in order, and only an HTTP-successful reply whose body
 * exists and reports success yields a SuccessResponse.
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
 * Result mapper for next batch of games
 */
internal object NextGamesResultMapper: Function<Result<GamesListResponseDTO>, ApiResponse<GamesListResponseDTO>> {

    override fun apply(result: Result<GamesListResponseDTO>): ApiResponse<GamesListResponseDTO> {
        return when {
            result.isError ->
                ErrorResponse(ServiceError())
            result.response() == null ->
                ErrorResponse(ServiceError())
            result.response()!!.isSuccessful && result.response()!!.body() != null ->
                if (result.response()!!.body()!!.success)
                    SuccessResponse(result.response()!!.body()!!)
                else
                    ErrorResponse(ServiceError())
            else ->
                ErrorResponse(ServiceError())
        }
    }

}
