package app.friends.api

import a.a.d.e_2

import app.api.ApiResponse
import app.api.ErrorResponse
import app.api.ServiceError
import app.api.SuccessResponse
import app.friends.dto.FriendsListResponseDTO

internal object FriendsResultMapper : e_2<d.a.a.e_2<FriendsListResponseDTO>, ApiResponse<FriendsListResponseDTO>> {
    override fun apply(result: d.a.a.e_2<FriendsListResponseDTO>): ApiResponse<FriendsListResponseDTO> {
        // Every failure path ends in a default ServiceError.
        return if (result.b() || result.a() == null) {
            ErrorResponse(ServiceError())
        } else {
            val response = result.a()
            if (response != null && response.c()) {
                val responseDTO = response.d()
                if (responseDTO != null) {
                    // success is checked first, so any error text sent alongside success=true is
                    // ignored.
                    if (responseDTO.success) {
                        SuccessResponse(responseDTO)
                    } else if (!responseDTO.success && responseDTO.error != null
                            && !responseDTO.error.isNullOrBlank()) {
                        // Only a non-blank error text on an unsuccessful body is passed on, always
                        // with code "0". A blank text gets the default ServiceError.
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
