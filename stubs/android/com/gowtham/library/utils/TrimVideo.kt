// Stand-in for the video trimmer library, which no registry here serves. It keeps the whole clip:
// the file is copied as the "trimmed" video and handed back through onActivityResult.
package com.gowtham.library.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment
import java.io.File

object TrimVideo {
    const val VIDEO_TRIMMER_REQ_CODE = 324
    private const val TRIMMED_VIDEO_PATH = "trimmed_video_path"

    @JvmStatic
    fun activity(uri: String) = ActivityBuilder(uri)

    @JvmStatic
    fun getTrimmedVideoPath(intent: Intent): String? = intent.getStringExtra(TRIMMED_VIDEO_PATH)

    class ActivityBuilder(private val uri: String) {
        private var accurateCut = false

        fun setAccurateCut(accurate: Boolean) = apply { accurateCut = accurate }

        fun start(fragment: Fragment) {
            val source = File(Uri.parse(uri).path!!)
            val trimmed = File(source.parentFile, "trimmed_" + source.name)
            source.copyTo(trimmed, overwrite = true)
            fragment.onActivityResult(VIDEO_TRIMMER_REQ_CODE, Activity.RESULT_OK,
                    Intent().putExtra(TRIMMED_VIDEO_PATH, trimmed.absolutePath))
        }
    }
}
