/*
 * Wraps ScreenshotApi so that each call builds its service through ApiClient and maps the Retrofit
 * Result to an ApiResponse. Two methods are JSON lookups: the screenshot list, and a single
 * screenshot fetched again by sid and scid. The third streams an image into a caller-supplied file
 * and yields that file's absolute path. Failed calls, non-2xx replies, null bodies and caught I/O
 * errors all collapse into ErrorResponse(ServiceError()), with no server detail. The file copy
 * runs inside map, on whichever thread delivers the response.
 */
package app.screenshot.api

import android.util.Log
import app.api.ApiClient
import app.api.ApiResponse
import app.api.ErrorResponse
import app.api.ServiceError
import app.api.SuccessResponse
import app.api.progress.ProgressListener
import app.screenshot.model.RefreshedScreenshotResponseDTO
import app.screenshot.model.ScreenshotDTO
import app.screenshot.model.ScreenshotsResponseDTO
import com.google.gson.Gson
import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.adapter.rxjava2.Result
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object ScreenshotRepository {

    fun getScreenshotsForGamertag(gamertag: String): Observable<ApiResponse<ScreenshotsResponseDTO>> {
        return ApiClient.createService(ScreenshotApi::class.java, Gson())
                .getScreenshotsForGamertag(gamertag)
                .map(fun(result: Result<ScreenshotsResponseDTO>): ApiResponse<ScreenshotsResponseDTO> {
                    if (!result.isError && result.response() != null) {
                        val response = result.response()
                        if (response?.isSuccessful == true) {
                            val body = response.body()
                            // A 2xx reply whose body has success false still counts as a failure
                            // here, and unlike the gamer lookup no server error text is passed on.
                            if (body != null && body.success) {
                                return SuccessResponse(body)
                            }
                        }
                    }
                    return ErrorResponse(ServiceError())
                })
    }

    /**
     * Only the screenshot inside the envelope is returned, so a reply with success true but no
     * screenshot still yields an error.
     */
    fun getRefreshedScreenshot(gamertag: String, sid: String, scid: String): Observable<ApiResponse<ScreenshotDTO>> {
        return ApiClient.createService(ScreenshotApi::class.java, Gson())
                .getRefreshedMediaItem(gamertag, "screenshot", sid, scid)
                .map(fun(result: Result<RefreshedScreenshotResponseDTO>): ApiResponse<ScreenshotDTO> {
                    if (!result.isError && result.response() != null) {
                        val response = result.response()
                        if (response?.isSuccessful == true) {
                            val body = response.body()
                            if (body?.screenshot != null && body.success) {
                                return SuccessResponse(body.screenshot)
                            }
                        }
                    }
                    return ErrorResponse(ServiceError())
                })
    }

    fun getScreenshotWithURL(url: String, outputFile: File, listener: ProgressListener): Observable<ApiResponse<String>> {
        // Uses the download client built with the progress listener, and no Gson is passed because
        // the body is raw bytes.
        return ApiClient.createDownloadService(ScreenshotApi::class.java, listener)
                .downloadScreenshotWithURL(url)
                .map(fun(result: Result<ResponseBody>): ApiResponse<String> {
                    if (!result.isError && result.response() != null) {
                        val response = result.response()
                        if (response?.isSuccessful == true) {
                            val body = response.body()
                            if (body != null) {
                                // This outer try catches IOExceptions thrown by the close calls in
                                // the inner catch; both catches only log and fall through to the
                                // generic error.
                                try {
                                    var inputStream: InputStream? = null
                                    var outputStream: OutputStream? = null

                                    try {
                                        // The copy reads at most 1024 bytes per pass, so the image
                                        // is never held whole in memory; a 2500-byte body could
                                        // arrive as reads of 1024, 1024 and 452, then -1.
                                        val buffer = ByteArray(1024)

                                        inputStream = body.byteStream()
                                        // FileOutputStream replaces any existing content of
                                        // outputFile, and if the file cannot be opened it throws
                                        // FileNotFoundException, an IOException, which lands in
                                        // the catch below.
                                        outputStream = FileOutputStream(outputFile)

                                        while (true) {
                                            val read = inputStream.read(buffer)

                                            if (read == -1) {
                                                break
                                            }

                                            outputStream.write(buffer, 0, read)
                                        }

                                        outputStream.flush()

                                        inputStream.close()
                                        outputStream.close()

                                        // The subscriber receives the path of the written file,
                                        // not the image bytes.
                                        return SuccessResponse(outputFile.absolutePath)
                                    } catch (e: IOException) {
                                        // Either stream may still be null if the failure happened
                                        // before it was opened, hence the safe calls.
                                        inputStream?.close()
                                        outputStream?.close()

                                        Log.d("Error", "Screenshot write error: ${e.localizedMessage}")
                                    }
                                } catch (e: IOException) {
                                    Log.d("Error", "Screenshot write error: ${e.localizedMessage}")
                                }
                            }
                        }
                    }

                    // Reached for network errors, non-2xx codes, a null body, or any I/O failure
                    // already logged above.
                    return ErrorResponse(ServiceError())
                })
    }

}
