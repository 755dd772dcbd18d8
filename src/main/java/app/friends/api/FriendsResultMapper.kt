/*
 * Converts each Retrofit Result from the friends call into an ApiResponse. The result is a
 * SuccessResponse only when the HTTP call succeeded and the body reports success. A body with
 * success false and a non-blank error passes that message on; every other failure yields a default
 * ServiceError.
 */
package app.friends.api

import io.reactivex.functions.Function
import retrofit2.adapter.rxjava2.Result

import app.api.ApiResponse
import app.api.ErrorResponse
import app.api.ServiceError
import app.api.SuccessResponse
import app.friends.dto.FriendsListResponseDTO

internal object FriendsResultMapper : Function<Result<FriendsListResponseDTO>, ApiResponse<FriendsListResponseDTO>> {
    override fun apply(result: Result<FriendsListResponseDTO>): ApiResponse<FriendsListResponseDTO> {
        // isError covers transport failures such as an IOException, where no HTTP response exists.
        return if (result.isError || result.response() == null) {
            ErrorResponse(ServiceError())
        } else {
            val response = result.response()
            // Non-2xx status codes land in the final else and get the default error.
            if (response != null && response.isSuccessful) {
                val responseDTO = response.body()
                if (responseDTO != null) {
                    if (responseDTO.success) {
                        SuccessResponse(responseDTO)
                    } else if (!responseDTO.success && responseDTO.error != null
                            && !responseDTO.error.isNullOrBlank()) {
                        // Example: the body success=false, error="Private" gives ServiceError("0",
                        // "Private"); a blank error instead falls through to the default.
                        ErrorResponse(ServiceError("0", responseDTO.error))
                    } else
                        ErrorResponse(ServiceError())
                } else
                    ErrorResponse(ServiceError())
            } else
                ErrorResponse(ServiceError())
        }
    }
}
