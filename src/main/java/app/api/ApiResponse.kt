package app.api

/**
 * Outcome of a service call: the data, or the error that stopped it.
 */
sealed class ApiResponse<T>

data class SuccessResponse<T>(val data: T) : ApiResponse<T>()

data class ErrorResponse<T>(val error: ServiceError) : ApiResponse<T>()

data class ServiceError(val code: String = "-1",
                        val message: String = "Something went wrong. Please try again.")
