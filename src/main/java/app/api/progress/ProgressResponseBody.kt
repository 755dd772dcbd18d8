/*
 * Wraps a ResponseBody so that reading its bytes also reports progress. The first call to source()
 * builds one buffered forwarding source. Each read adds its byte count to a running total and
 * calls the listener with that total, the wrapped body's length and whether the stream has ended.
 */
package app.api.progress

import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Okio

/**
 * Response body that reports every read of its bytes to the listener.
 */
class ProgressResponseBody(private val body: ResponseBody,
                           private val listener: ProgressListener) : ResponseBody() {

    private val source: BufferedSource by lazy {
        Okio.buffer(object : ForwardingSource(body.source()) {
            private var totalBytesRead = 0L

            override fun read(sink: Buffer, byteCount: Long): Long {
                val bytesRead = super.read(sink, byteCount)
                // A read of -1 marks the end of the stream, so the total stays the same and done
                // is reported true; for example, 6000 bytes then -1 reports (6000, length, true).
                totalBytesRead += if (bytesRead != -1L) bytesRead else 0
                listener.update(totalBytesRead, body.contentLength(), bytesRead == -1L)
                return bytesRead
            }
        })
    }

    override fun contentType(): MediaType? = body.contentType()

    override fun contentLength(): Long = body.contentLength()

    override fun source(): BufferedSource = source
}
