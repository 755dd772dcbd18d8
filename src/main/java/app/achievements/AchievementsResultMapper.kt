/*
 * Turns a raw Retrofit Result of an achievements call into an ApiResponse. Only a 2xx response
 * with a non-null body whose success flag is true becomes a SuccessResponse. A transport error, a
 * missing response, a non-2xx status, an empty body or a false flag all give the same default
 * ServiceError.
 */
package app.achievements

import app.api.ApiResponse
import app.api.ErrorResponse
import app.api.ServiceError
import app.api.SuccessResponse
import app.api.achievements.model.AchievementsResult
import io.reactivex.functions.Function
import retrofit2.adapter.rxjava2.Result

/**
 * Result mapper for the achievements of one title
 */
internal object AchievementsResultMapper: Function<Result<AchievementsResult>, ApiResponse<AchievementsResult>> {

    override fun apply(t: Result<AchievementsResult>): ApiResponse<AchievementsResult> {
        return when {
            t.isError ->
                ErrorResponse(ServiceError())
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
