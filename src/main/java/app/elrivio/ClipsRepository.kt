/*
 * Fetches a gamer's clip list, re-fetches a single clip by id and scid, and downloads a clip file
 * from its URL. The first two use a Gson-backed service from ApiClient.createService. Downloads
 * use ApiClient.createDownloadService with the caller's ProgressListener, and ClipDownloadMapper
 * writes the body to outputFile and emits its path.
 */
package app.elrivio

import app.api.ApiClient
import app.api.ApiResponse
import app.api.progress.ProgressListener
import app.clips.dto.GameClipDTO
import app.clips.dto.GameClipsResponseDTO
import com.google.gson.Gson
import io.reactivex.Single
import java.io.File

/**
 * Game clips repository
 */
object ClipsRepository {

    fun getGameClipsForGamertag(gamertag: String): Single<ApiResponse<GameClipsResponseDTO>> {
        return ApiClient.createService(ClipsService::class.java, Gson())
                .getGameClipsForGamertag(gamertag)
                .map(GameClipsResultMapper)
    }

    fun getRefreshedGameClip(gamertag: String, vid: String, scid: String): Single<ApiResponse<GameClipDTO>> {
        return ApiClient.createService(ClipsService::class.java, Gson())
                .getRefreshedMediaItem(gamertag, "video", vid, scid)
                .map(RefreshedClipResultMapper)
    }

    fun getGameClipWithURL(url: String, outputFile: File, listener: ProgressListener): Single<ApiResponse<String>> {
        return ApiClient.createDownloadService(ClipsService::class.java, listener)
                .downloadGameClipWithURL(url)
                .map(ClipDownloadMapper(outputFile))
    }

}
