/*
 * Unwraps a refreshed-clip reply into just its GameClipDTO. The body must exist, have a non-null
 * video and report success; otherwise the mapper returns an ErrorResponse with an empty
 * ServiceError.
 */
package app.elrivio

import app.api.ApiResponse
import app.api.ErrorResponse
import app.api.ServiceError
import app.api.SuccessResponse
import app.clips.dto.GameClipDTO
import app.clips.dto.RefreshedGameClipResponseDTO
import io.reactivex.functions.Function
import retrofit2.adapter.rxjava2.Result

 /**
 * Result mapper for getting single clip
 */
internal object RefreshedClipResultMapper: Function<Result<RefreshedGameClipResponseDTO>, ApiResponse<GameClipDTO>> {

    override fun apply(result: Result<RefreshedGameClipResponseDTO>): ApiResponse<GameClipDTO> {
        return when {
            result.isError ->
                ErrorResponse(ServiceError())
            result.response() == null->
                ErrorResponse(ServiceError())
            // The safe call makes both a null body and a null video fail this test and reach the
            // else branch, and the video!! below relies on that.
            result.response()!!.isSuccessful && result.response()!!.body()?.video != null ->
                if (result.response()!!.body()!!.success)
                    SuccessResponse(result.response()!!.body()!!.video!!)
                else
                    ErrorResponse(ServiceError())
            else ->
                ErrorResponse(ServiceError())
        }
    }
}
