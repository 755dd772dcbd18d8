package app.api.progress

/**
 * Told how much of a download has been read.
 */
interface ProgressListener {
    fun update(bytesRead: Long, contentLength: Long, done: Boolean)
}
