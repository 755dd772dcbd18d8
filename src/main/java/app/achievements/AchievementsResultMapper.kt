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

    override fun apply(result: Result<AchievementsResult>): ApiResponse<AchievementsResult> {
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
