/*
 * Retrofit interface for the clips endpoints. Each method returns a Single of Result, so failures
 * arrive as values for the mappers in this package.
 */
package app.elrivio

import app.clips.dto.GameClipsResponseDTO
import app.clips.dto.RefreshedGameClipResponseDTO
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.adapter.rxjava2.Result
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * Service APIs for game clips
 */

interface ClipsService {

    @GET("gamer/{gamertag}/videos.json")
    fun getGameClipsForGamertag(@Path("gamertag") gamertag: String): Single<Result<GameClipsResponseDTO>>

    /**
     * Four path segments; ClipsRepository passes "video" as mediatype.
     */
    @GET("gamer/{gamertag}/{mediatype}/{refreshId}/{scid}.json")
    fun getRefreshedMediaItem(@Path("gamertag") gamertag: String,
                              @Path("mediatype") mediatype: String,
                              @Path("refreshId") refreshId: String,
                              @Path("scid") scid: String): Single<Result<RefreshedGameClipResponseDTO>>

    @Streaming
    @GET
    fun downloadGameClipWithURL(@Url url: String): Single<Result<ResponseBody>>

    companion object
}
