/*
 * Saves or shares a downloaded screenshot for the presenter, and passes fetch and download
 * requests straight to a ScreenshotRepository built from the same scheduler provider and context.
 * The presenter downloads a file first and then calls processFile with its path and the requested
 * action. For SAVE, the file is copied into a newly named file under the public Pictures folder,
 * queued for the media scanner, and a toast reports the result. For SHARE, the downloaded file
 * itself is offered through a share chooser.
 */
package uk.velvavan.XboxDVR.screenshots

import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import app.api.progress.ProgressListener
import uk.velvavan.XboxDVR.R
import uk.velvavan.XboxDVR.data.SchedulerProvider
import uk.velvavan.XboxDVR.clips.repository.ScreenshotRepository
import uk.velvavan.XboxDVR.common.model.ActionType
import uk.velvavan.XboxDVR.screenshots.model.Screenshot
import uk.velvavan.XboxDVR.screenshots.model.ScreenshotDownloadInfo
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Date

class ScreenshotRepositoryImpl(schedulerProvider: SchedulerProvider,
							   private val context: Context): ScreenshotsPresenter.ScreenshotsRepository {
	private val screenshotRepository = ScreenshotRepository(schedulerProvider, context)

	override fun fetchScreenshots(gamertag: String) = screenshotRepository.fetchScreenshots(gamertag)

	override fun fetchScreenshot(screenshot: Screenshot, gamertag: String) = screenshotRepository.refreshScreenshot(screenshot, gamertag)

	override fun downloadFile(downloadInfo: ScreenshotDownloadInfo, progressListener: ProgressListener) = screenshotRepository.downloadScreenshot(downloadInfo.screenshot.source ?: "", progressListener)

	/**
	 * Only SAVE makes a copy. Other actions work on the downloaded file in place, and any action
	 * other than SHARE then does nothing.
	 */
	override fun processFile(filepath: String, downloadInfo: ScreenshotDownloadInfo) {
		if (downloadInfo.action == ActionType.SAVE) {
			val dateNow = Date()
			val root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString()
			val newPath = root + File.separator + "Gamer DVR" + File.separator + "Screenshots"
			val newDirectory = File(newPath)
			Log.d("SaveClipNew", newPath)
			if (!newDirectory.exists()) {
				// If the folders cannot be created, opening the output stream in copyFile throws,
				// and the low-memory toast is shown.
				newDirectory.mkdirs()
			}

			// The name is the current epoch milliseconds followed by "_Gamer DVR.png", so
			// successive saves do not overwrite each other.
			val saveFile = File(newDirectory.toString() + File.separator + dateNow.time.toString() + "_Gamer DVR.png")

			copyFile(filepath, saveFile, downloadInfo)
		} else {
			handleSavedFile(File(filepath), downloadInfo)
		}
	}

	/**
	 * Copies in 4096-byte chunks until read returns -1, then flushes. For example, a 10,000-byte
	 * file takes reads of 4096, 4096 and 1808 bytes before the -1.
	 */
	private fun copyFile(sourcePath: String, targetFile: File, downloadInfo: ScreenshotDownloadInfo) {
		// The outer catch handles failures while closing the streams
		try {
			var inStream: InputStream? = null
			var outStream: OutputStream? = null

			try  {
				val buffer = ByteArray(4096)
				inStream = FileInputStream(File(sourcePath))
				outStream = FileOutputStream(targetFile)

				while (true) {
					val readBytes = inStream.read(buffer)

					if (readBytes == -1) {
						outStream.flush()
						break
					}

					outStream.write(buffer, 0, readBytes)
				}
			} catch (e: IOException) {
				Log.d("Error", "Screenshot write error: " + e.localizedMessage)
				Toast.makeText(context, context.getString(R.string.low_memory_warning), Toast.LENGTH_SHORT).show()
				// A partial copy is removed, so addToGallery reports the failure.
				targetFile.delete()
			} finally {
				inStream?.close()
				outStream?.close()
				// Runs whether or not the copy succeeded, so the save or share step sees the
				// target file, which is already deleted after a failed copy.
				handleSavedFile(targetFile, downloadInfo)
			}
		} catch (e: IOException) {
			Log.d("Error", "Screenshot write error: " + e.localizedMessage)
			Toast.makeText(context, context.getString(R.string.low_memory_warning), Toast.LENGTH_SHORT).show()
		}
	}

	private fun handleSavedFile(file: File, downloadInfo: ScreenshotDownloadInfo) {
		when (downloadInfo.action) {
			ActionType.SHARE -> shareFile(file)
			ActionType.SAVE -> addToGallery(file)
			else -> {}
		}
	}

	private fun addToGallery(saveFile: File) {
		MediaScannerConnection.scanFile(context,
				arrayOf(saveFile.toString()),
				null,
				EmptyScanListener)

		var toastMessage = "Successfully saved screenshot to your photo gallery"
		// This check runs right after the scan is requested, not after it finishes, so it only
		// reflects whether copyFile left the file in place.
		if (!saveFile.exists()) {
			toastMessage = "Something went wrong trying to save your screenshot. Please try again."
		}
		val toast = Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT)
		toast.show()
	}

	private fun shareFile(file: File) {
		val uri: Uri
		// From API 24 a FileProvider content URI is used, because passing a raw file URI to other
		// apps is refused there. Older versions use the file URI directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			uri = FileProvider.getUriForFile(context, "uk.velvavan.XboxDVR.common.XboxDVRFileProvider", file)
		} else {
			uri = Uri.fromFile(file)
		}

		val shareIntent = Intent()
		shareIntent.action = Intent.ACTION_SEND
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
		shareIntent.type = "image/*"
		context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.button_title_share)))
	}

	private object EmptyScanListener: MediaScannerConnection.OnScanCompletedListener {
		override fun onScanCompleted(path: String?, uri: Uri?) {
		}
	}
}
