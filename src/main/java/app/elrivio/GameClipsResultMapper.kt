/*
 * Maps a clip-list Result to an ApiResponse, trying its branches in order. A transport error or a
 * missing response fails, and a 2xx reply with a body succeeds only when its success flag is true.
 * Anything else, such as a 404 or an empty body, becomes an ErrorResponse.
 */
package app.elrivio

import app.api.ApiResponse
import app.api.ErrorResponse
import app.api.ServiceError
import app.api.SuccessResponse
import app.clips.dto.GameClipsResponseDTO
import io.reactivex.functions.Function
import retrofit2.adapter.rxjava2.Result

/**
 * Result mapper for getting list of clips
 */
internal object GameClipsResultMapper: Function<Result<GameClipsResponseDTO>, ApiResponse<GameClipsResponseDTO>> {

    override fun apply(t: Result<GameClipsResponseDTO>): ApiResponse<GameClipsResponseDTO> {
        return when {
            t.isError ->
                ErrorResponse(ServiceError())
            t.response() == null-> 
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
