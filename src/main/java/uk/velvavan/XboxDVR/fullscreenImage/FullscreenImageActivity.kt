/*
 * Shows one screenshot or achievement image full screen, with save and close buttons, an ad banner
 * and a screen that stays on. onCreate reads the intent extras into a view model and hands it, a
 * repository and the gamertag to a presenter. The remaining overrides are the FullscreenImageView
 * callbacks, through which the presenter can bind listeners, set the title, show the thumbnail and
 * image, load the ad, log events and close. A thumbnail stored on disk, when its folder is passed,
 * is shown first and kept as Picasso's placeholder while the full image loads. Saving encodes the
 * displayed bitmap as PNG, writes it under the public Pictures folder and asks the media scanner
 * to index it.
 */
package uk.velvavan.XboxDVR.fullscreenImage

import android.Manifest
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.media.MediaScannerConnection
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.doubleclick.PublisherAdView
import com.google.android.material.appbar.AppBarLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.joanzapata.iconify.IconDrawable
import com.joanzapata.iconify.fonts.FontAwesomeIcons
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Date
import uk.velvavan.XboxDVR.R
import uk.velvavan.XboxDVR.achievements.model.Achievement
import uk.velvavan.XboxDVR.common.extensions.getThemeColor
import uk.velvavan.XboxDVR.fullscreenImage.model.FullscreenImageViewModel
import uk.velvavan.XboxDVR.data.AppSchedulerProvider
import uk.velvavan.XboxDVR.data.SchedulerProvider
import uk.velvavan.XboxDVR.screenshots.model.Screenshot
import uk.velvavan.XboxDVR.userPreferences.theme.ThemeManager

class FullscreenImageActivity : AppCompatActivity(), FullscreenImagePresenter.FullscreenImageView {
    /**
     * Created in onCreate before onResume or the close button can use it.
     */
    private lateinit var presenter: FullscreenImagePresenter
    /**
     * Assigned only inside logEvent, just before its one use there.
     */
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is set before setContentView so the inflated views and later getThemeColor
        // lookups resolve against the chosen theme.
        setTheme(ThemeManager(this).getThemeResId())
        setContentView(R.layout.activity_fullscreen_image)
        // A safe cast yields null when the extra is missing or of another type, so either value
        // passed to the view model may be null.
        val screenshot = intent.getSerializableExtra(SCREENSHOT_EXTRA) as? Screenshot
        val achievement = intent.getSerializableExtra(ACHIEVEMENT_EXTRA) as? Achievement

        val viewModel = FullscreenImageViewModel(screenshot, achievement)
        val schedulerProvider: SchedulerProvider = AppSchedulerProvider()
        val repository = FullscreenImageRepository(schedulerProvider, this)
        // Read by a literal key rather than a companion constant; an absent gamertag becomes an
        // empty string.
        val gamertag = intent.getStringExtra("extra.gamertag") ?: ""
        presenter = FullscreenImagePresenter(this, repository, viewModel, gamertag)
        // Runs after setContentView, so any view callback it triggers can already find the
        // layout's views.
        presenter.loadImage()

        // Keep the screen on while this activity is open.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onResume() {
        super.onResume()
        // Theme colouring is routed through the presenter on every resume, not only at creation.
        presenter.applyThemeColors()
    }

    override fun bindListeners() {
        findViewById<ImageButton>(R.id.imageButtonSave)?.setOnClickListener {
            saveScreenshot()
        }
        findViewById<ImageButton>(R.id.imageButtonClose)?.setOnClickListener {
            presenter.close()
        }
    }

    override fun applyThemeColors() {
        findViewById<ImageButton>(R.id.imageButtonSave)?.setImageDrawable(
            IconDrawable(this, FontAwesomeIcons.fa_save)
                .colorRes(R.color.white)
        )
        findViewById<ImageButton>(R.id.imageButtonClose)?.setImageDrawable(
            IconDrawable(this, FontAwesomeIcons.fa_times)
                .colorRes(R.color.white)
        )

        // The root, the ad banner and the photo view all take the theme background colour.
        findViewById<ConstraintLayout>(R.id.constraintLayoutFullscreenImage)?.setBackgroundColor(getThemeColor(R.attr.backgrounds))
        findViewById<PublisherAdView>(R.id.adView)?.setBackgroundColor(getThemeColor(R.attr.backgrounds))
        findViewById<PhotoView>(R.id.photoViewFullscreenImage)?.setBackgroundColor(getThemeColor(R.attr.backgrounds))
    }

    override fun showTitle(title: String) {
        setTitle(title)
    }

    override fun showThumbnail() {
        val thumbnailPath = intent.getStringExtra(SCREENSHOT_THUMBNAIL_PATH_EXTRA)
        if (thumbnailPath != null) {
            try {
                // The extra holds a directory, and the bitmap is read from a file named thumbnail
                // inside it; for example, /dir gives /dir/thumbnail.
                val thumbnailFile = File(thumbnailPath, "thumbnail")
                val bitmap = FileInputStream(thumbnailFile).use { BitmapFactory.decodeStream(it) }
                // decodeStream returns null for data it cannot decode; the spinner then stays
                // visible until the full image load finishes.
                if (bitmap != null) {
                    findViewById<PhotoView>(R.id.photoViewFullscreenImage).setImageBitmap(bitmap)
                    findViewById<ProgressBar>(R.id.progressBarFullScreenImage).visibility = View.GONE
                } else {
                    findViewById<ProgressBar>(R.id.progressBarFullScreenImage).visibility = View.VISIBLE
                }
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }
        }
    }

    override fun loadAd() {
        val adRequest = PublisherAdRequest.Builder().build()
        findViewById<PublisherAdView>(R.id.adView).loadAd(adRequest)
    }

    override fun logEvent(name: String) {
        firebaseAnalytics = Firebase.analytics
        firebaseAnalytics.logEvent(name, null)
    }

    override fun showImage(imageUrl: String) {
        // The current drawable, which is the thumbnail when one was shown, becomes the
        // placeholder, so it stays on screen until the full image arrives.
        Picasso.get().load(imageUrl).placeholder(findViewById<PhotoView>(R.id.photoViewFullscreenImage).drawable)
            .into(findViewById<PhotoView>(R.id.photoViewFullscreenImage), object : Callback {
                override fun onSuccess() {
                    findViewById<ProgressBar>(R.id.progressBarFullScreenImage).visibility = View.GONE
                    updateSaveButtonVisibility()
                }

                override fun onError(e: Exception?) {
                    // A failed load closes the activity only when nothing is on screen; if a
                    // thumbnail is shown, it simply stays.
                    if (findViewById<PhotoView>(R.id.photoViewFullscreenImage).drawable == null) {
                        showOpenErrorAndFinish()
                    }
                }
            })
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // In landscape the ad banner and app bar are hidden so the image gets the whole screen;
        // portrait shows both again.
        val adVisibility = if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            View.GONE
        else
            View.VISIBLE
        findViewById<PublisherAdView>(R.id.adView)?.visibility = adVisibility
        findViewById<AppBarLayout>(R.id.appBarLayout)?.visibility = adVisibility
        super.onConfigurationChanged(newConfig)
    }

    override fun close() {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the flag added in onCreate.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun showError(message: String, length: Int) {
        Toast.makeText(this, message, length).show()
    }

    private fun updateSaveButtonVisibility() {
        // Save is offered only after the image has loaded and only with storage write permission;
        // this method never hides the button.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED) {
            findViewById<ImageButton>(R.id.imageButtonSave)?.visibility = View.VISIBLE
        }
    }

    private fun saveScreenshot() {
        // Default success text, replaced in the inner finally when the file does not exist.
        var toastMessage = "Successfully saved screenshot to your photo gallery"

        try {
            findViewById<ProgressBar>(R.id.progressBarFullScreenImage)?.visibility = View.VISIBLE
            //String to place our image in
            val baseDir =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString()
            //Lets store the screnshot in new directory inside pictures
            val screenshotsDir = File(baseDir + File.separator + "Gamer DVR" + File.separator + "Screenshots")
            // The target is Gamer DVR/Screenshots inside the public Pictures folder; mkdirs also
            // creates any missing parent folders.
            if (!screenshotsDir.exists()) {
                screenshotsDir.mkdirs()
            }

            //Set the filename
            val fileName = "${Date().time}_Gamer DVR.png"
            // The name starts with the current time in milliseconds, for example 12345_Gamer
            // DVR.png, so saves made in different milliseconds get distinct files.
            val file = File(screenshotsDir.toString() + File.separator + fileName)
            var inputStream: InputStream? = null
            var output: OutputStream? = null
            try {
                // Copy buffer of 4096 bytes.
                val bytes = ByteArray(4 * 1024)

                val bitmapDrawable = findViewById<PhotoView>(R.id.photoViewFullscreenImage).drawable as BitmapDrawable
                val bitmap = bitmapDrawable.bitmap

                val stream = ByteArrayOutputStream()
                // The whole displayed bitmap is first encoded to PNG in memory; PNG is lossless,
                // so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                val byteArray = stream.toByteArray()

                inputStream = ByteArrayInputStream(byteArray)
                output = FileOutputStream(file)
                // Copies in 4096-byte chunks; for example, a 10000-byte PNG is read as 4096, 4096
                // and 1808 bytes, then read returns -1 and the loop ends.
                do {
                    val read = inputStream.read(bytes)

                    if (read == -1) {
                        break
                    }

                    output.write(bytes, 0, read)
                } while (true)

                output.flush()
            } catch (e: IOException) {
                Log.d("Error", "Screenshot write error: ${e.localizedMessage}")
                Toast.makeText(this, getString(R.string.low_memory_warning), Toast.LENGTH_SHORT).show()
                // A partly written file is removed, so the failure message follows below.
                file.delete()
            } finally {
                inputStream?.close()
                output?.close()

                // Asks the media scanner to index the path so the picture shows up in gallery
                // apps; the empty callback ignores the result.
                MediaScannerConnection.scanFile(
                    this,
                    arrayOf(file.toString()),
                    null
                ) { _, _ -> }

                // FileOutputStream creates the file on open; a failed write deletes it again above.
                toastMessage =
                        if (file.exists()) {
                            toastMessage
                        } else {
                            "Something went wrong trying to save your screenshot. Please try again."
                        }
                Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show()
            }
        } catch (e: IOException) {
            Log.d("Error", "Screenshot write error: ${e.localizedMessage}")
            Toast.makeText(this, getString(R.string.low_memory_warning), Toast.LENGTH_SHORT).show()
        }
        // Hides the spinner shown at the start, after both success and a handled failure.
        findViewById<ProgressBar>(R.id.progressBarFullScreenImage)?.visibility = View.GONE
    }

    private fun showOpenErrorAndFinish() {
        Toast.makeText(this, "Oops, something went wrong opening that screenshot! Please try again.", Toast.LENGTH_SHORT)
            .show()
        // Closes the activity after an image load fails with nothing on screen.
        finish()
    }

    /**
     * Extra keys read in onCreate and showThumbnail for the screenshot, the achievement and the
     * thumbnail directory.
     */
    companion object {
        const val SCREENSHOT_EXTRA = "uk.velvavan.XboxDVRextra.screenshot"
        const val ACHIEVEMENT_EXTRA = "uk.velvavan.XboxDVRextra.achievement"
        const val SCREENSHOT_THUMBNAIL_PATH_EXTRA = "uk.velvavan.XboxDVRextra.screenshot_thumbnail_path"
    }
}
