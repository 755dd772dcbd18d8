/*
 * Writes a downloaded clip body to a file and reports the file's absolute path. ClipsRepository
 * builds one instance per download with its target file, and RxJava calls apply with the streamed
 * Result. Transport errors, a missing response, non-2xx replies, a null body and an IOException
 * during the copy all end as an ErrorResponse.
 */
package app.elrivio

import android.util.Log
import app.api.ApiResponse
import app.api.ErrorResponse
import app.api.ServiceError
import app.api.SuccessResponse
import io.reactivex.functions.Function
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import okhttp3.ResponseBody
import retrofit2.adapter.rxjava2.Result

 /**
 * Result mapper that writes a downloaded clip to the output file
 */
internal class ClipDownloadMapper(private val outputFile: File): Function<Result<ResponseBody>, ApiResponse<String>> {

     override fun apply(result: Result<ResponseBody>): ApiResponse<String> {
         when {
             result.isError ->
                 return ErrorResponse(ServiceError())
             result.response() == null ->
                 return ErrorResponse(ServiceError())
             result.response()!!.isSuccessful -> {

                 // A successful reply with a null body skips the copy and falls through to the
                 // final ErrorResponse.
                 if (result.response()!!.body() != null) {

                     try {

                         val body = result.response()!!.body()

                         var inputStream: InputStream? = null
                         var outputStream: OutputStream? = null

                         try {
                             // Copies in 1024-byte chunks so the whole clip is never held in
                             // memory; because the endpoint is @Streaming, the body is read from
                             // the network as the loop runs.
                             val buffer = ByteArray(1024)
                             inputStream = body!!.byteStream()
                             // FileOutputStream creates outputFile or truncates it, so any
                             // existing file at that path is overwritten.
                             outputStream = FileOutputStream(outputFile)

                             while (true) {
                                 val read = inputStream.read(buffer)
                                 // read returns -1 at end of stream. Otherwise only the bytes
                                 // actually read are written, because the last chunk is usually
                                 // shorter than the buffer.
                                 if (read == -1) {
                                     break
                                 }
                                 outputStream.write(buffer, 0, read)
                             }

                             outputStream.flush()

                             inputStream.close()
                             outputStream.close()

                             return SuccessResponse(outputFile.absolutePath)
                         } catch (e: IOException) {
                             inputStream?.close()
                             outputStream?.close()
                             // After a copy failure, control falls through to the ErrorResponse at
                             // the end of the method.
                             Log.d("Error", "Gameclip write error: " + e.localizedMessage)
                         }
                     } catch (e: IOException) {
                         Log.d("Error", "Gameclip write error: " + e.localizedMessage)
                     }
                 }
             }
             else ->
                 return ErrorResponse(ServiceError())
         }

         return ErrorResponse(ServiceError())
    }
 }
