/*
 * Declares the Retrofit endpoints that ScreenshotRepository calls. Two are JSON lookups relative
 * to the base URL under a gamertag, and one is a streamed download from an absolute URL. Every
 * call is wrapped in Result, so HTTP and network failures arrive as values rather than as
 * Observable errors.
 */
package app.screenshot.api

import app.screenshot.model.RefreshedScreenshotResponseDTO
import app.screenshot.model.ScreenshotsResponseDTO
import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.adapter.rxjava2.Result
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Streaming
import retrofit2.http.Url

interface ScreenshotApi {

    companion object

    @GET("gamer/{gamertag}/screenshots.json")
    fun getScreenshotsForGamertag(@Path("gamertag") gamertag: String): Observable<Result<ScreenshotsResponseDTO>>

    /**
     * The refreshId segment is filled from the sid parameter, and the repository passes
     * "screenshot" as mediatype.
     */
    @GET("gamer/{gamertag}/{mediatype}/{refreshId}/{scid}.json")
    fun getRefreshedMediaItem(@Path("gamertag") gamertag: String,
                              @Path("mediatype") mediatypePath: String,
                              @Path("refreshId") sid: String,
                              @Path("scid") scid: String
    ) : Observable<Result<RefreshedScreenshotResponseDTO>>

    @Streaming
    @GET
    fun downloadScreenshotWithURL(@Url uri: String): Observable<Result<ResponseBody>>
}
