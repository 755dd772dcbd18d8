/*
 * Drives the app from launch to a settled screen. start() builds StartupActivity, follows any
 * activity it started and, if asked, fills in and submits the login form. It then waits two
 * seconds and draws the window's decor view into a bitmap saved as a PNG. follow moves only one
 * hop, rebuilding the next activity from the class name in the recorded intent.
 */
package uk.velvavan.XboxDVR

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.EditText
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import uk.velvavan.XboxDVR.startup.StartupActivity
import java.io.File
import java.io.FileOutputStream

/**
 * The app's start under Robolectric: launches StartupActivity (the manifest's launcher) against
 * the stand-in API server, follows the screen it opens, prints its name and saves it as a PNG.
 * With -Dxboxdvr.start.gamertag=NAME it logs in with that gamertag on the login screen.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp : AppTestBase() {

    @Test
    fun start() {
        val startup = Robolectric.buildActivity(StartupActivity::class.java).setup().get()
        var screen: Activity = follow(startup)
        val gamertag = System.getProperty("xboxdvr.start.gamertag")
        // Login runs only when a non-blank gamertag is given and the current screen has the
        // gamertag field; otherwise the first followed screen is the one pictured.
        if (!gamertag.isNullOrBlank() && screen.findViewById<EditText>(R.id.editTextGamertag) != null) {
            screen.findViewById<EditText>(R.id.editTextGamertag).setText(gamertag)
            screen.findViewById<android.view.View>(R.id.buttonLogin).performClick()
            val login = screen
            // The condition turns true once the login screen is finishing or any toast has been
            // shown, whichever happens first.
            waitUntil { login.isFinishing || ShadowToast.getLatestToast() != null }
            ShadowToast.getTextOfLatestToast()?.let { println("The login screen says: $it") }
            screen = follow(login)
        }
        // This deadline lies two seconds ahead, so the condition below turns true only after that
        // much time has passed.
        val settled = System.currentTimeMillis() + 2000
        waitUntil { System.currentTimeMillis() > settled }
        val root = screen.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The file is named after the activity class, so a later run on the same screen overwrites
        // it; the parent directory is created if absent.
        val file = File("target/screenshots/${screen.javaClass.simpleName}.png").apply { parentFile.mkdirs() }
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("The app shows ${screen.javaClass.simpleName} (${screen.title}); picture: ${file.path}")
    }

    private fun follow(from: Activity): Activity {
        // With no started intent the same activity comes back, so calling follow when nothing was
        // launched leaves the screen unchanged.
        val intent = shadowOf(from).nextStartedActivity ?: return from
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }
}
