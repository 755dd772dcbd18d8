/*
 * Implements the presenter's clip repository by handing network calls to GameClipRepository and
 * handling downloaded files on the device itself. A downloaded file is shared through a system
 * chooser or copied into a public pictures folder, depending on the action. For edit, nothing is
 * done with the file here. Results of a save are reported to the user with toasts.
 */
package uk.velvavan.XboxDVR.clips

import io.reactivex.Observable
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import app.api.ApiResponse
import app.api.progress.ProgressListener
import uk.velvavan.XboxDVR.R
import uk.velvavan.XboxDVR.clips.ClipsListPresenter.ClipRepository
import uk.velvavan.XboxDVR.clips.repository.GameClipRepository
import uk.velvavan.XboxDVR.clips.model.GameClip
import uk.velvavan.XboxDVR.clips.model.GameClipDownload
import uk.velvavan.XboxDVR.clips.model.GameClipList
import uk.velvavan.XboxDVR.common.model.ActionType
import uk.velvavan.XboxDVR.data.SchedulerProvider
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.channels.FileChannel
import java.util.Date

class DefaultClipRepository(scheduler: SchedulerProvider,
                            private val context: Context) : ClipRepository {
    private val clipApi = GameClipRepository(scheduler, context)

    companion object {}

    override fun fetchClipList(gamertag: String): Observable<ApiResponse<GameClipList>> {
        return clipApi.fetchGameClips(gamertag)
    }

    override fun fetchClipDetails(gameClip: GameClip, gamertag: String): Observable<ApiResponse<GameClip>> {
        return clipApi.refreshGameClip(gameClip, gamertag)
    }

    /**
     * A clip without a source is requested with an empty URL rather than being rejected here.
     */
    override fun downloadClipFile(infoContainer: GameClipDownload, listener: ProgressListener): Observable<ApiResponse<String>> = clipApi.downloadGameClip(infoContainer.gameClip.source ?: "", listener)

    override fun processFile(filePath: String, infoContainer: GameClipDownload) {
        dispatchFile(File(filePath), infoContainer)
    }

    override fun shareFile(filePath: String) = shareFile(File(filePath))

    override fun saveToGallery(filePath: String) = saveToGallery(File(filePath))

    /**
     * Edit falls through to no action, because the presenter opens the editor itself for that
     * case.
     */
    private fun dispatchFile(file: File, infoContainer: GameClipDownload) = when (infoContainer.action) {
        ActionType.SHARE -> shareFile(file)
        ActionType.SAVE -> saveToGallery(file)
        else -> {}
    }

    private fun shareFile(file: File) {
        // From API 24 on, a content URI is built through FileProvider with this authority. That
        // authority has to match the app's declared provider, or getUriForFile throws. Older
        // versions use a plain file URI.
        val uri = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> { FileProvider.getUriForFile(context, "uk.velvavan.XboxDVR.common.XboxDVRFileProvider", file) }
            else -> { Uri.fromFile(file) }
        }
        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_STREAM, uri)
            type = "video/*"
        }
        context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.button_title_share)))
    }

    private fun saveToGallery(file: File) {
        // Clips go into a fixed "Gamer DVR/Clips" subfolder of the public Pictures directory;
        // mkdirs creates any missing parents.
        val dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).path +
                File.separator +
                "Gamer DVR" +
                File.separator +
                "Clips"

        val dir = File(dirPath)
        Log.d("SaveClip", dirPath)

        if (!dir.exists()) {
            dir.mkdirs()
        }

        // The name is built from the current epoch milliseconds, giving names like <millis>_Gamer
        // DVR.mp4, so two saves within the same millisecond would share a name.
        val newFileName = Date().time.toString()
        val newFile = File(dir.path +
                File.separator +
                "$newFileName" +
                "_Gamer DVR.mp4")

        // A missing source is checked before the output stream is opened, so no empty target file
        // is left behind in that case.
        if (!file.exists()) {
            Toast.makeText(context, context.getString(R.string.low_memory_warning), Toast.LENGTH_SHORT).show()
            return
        }

        var src: FileChannel? = null
        val dest = FileOutputStream(newFile).channel

        try {
            src = FileInputStream(file).channel
            // The whole source file is copied, from position zero for its full size, in a single
            // channel transfer.
            src.transferTo(0, src.size(), dest)
        } catch (e: Exception) {
            Toast.makeText(context, e.localizedMessage, Toast.LENGTH_SHORT).show()
            // A partial copy is removed, so it is reported as a failed save below.
            newFile.delete()
        } finally {
            src?.close()
            dest.close()
            // notifySaved runs whether or not the copy succeeded; it reports success or failure
            // only by whether the target file still exists.
            notifySaved(newFile)
        }
    }

    private fun notifySaved(file: File) {
        // The media scanner is asked to index the new path so gallery apps can see it; its
        // completion callback does nothing.
        MediaScannerConnection.scanFile(context, arrayOf(file.path), null) { _, _ -> }
        val message = when (file.exists()) {
            true -> "Successfully saved gameclip to your photo library."
            else -> "Something went wrong trying to save your gameclip. Please try again."
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
