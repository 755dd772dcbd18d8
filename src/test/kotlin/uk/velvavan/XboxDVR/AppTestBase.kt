package uk.velvavan.XboxDVR

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.NumberPicker
import androidx.core.content.FileProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import uk.velvavan.XboxDVR.common.TabbedActivity
import uk.velvavan.XboxDVR.login.LoginActivity
import uk.velvavan.XboxDVR.startup.StartupActivity
import uk.velvavan.XboxDVR.stubserver.StubApiServer

/**
 * Runs the app against the stand-in API server, with the app's own schedulers.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {

    @Before
    fun startServer() {
        if (server == null) server = StubApiServer.start()
        Robolectric.setupContentProvider(PicassoProvider::class.java, "uk.velvavan.XboxDVR.com.squareup.picasso")
    }

    /**
     * FileProvider keeps the first test's folders for the whole JVM; each test has its own.
     */
    @After
    fun forgetFileProviderPaths() {
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
                .let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    /**
     * Ends a pull-down gesture: the layout tells its listener to refresh, which its settle
     * animation would do once frames are drawn.
     */
    fun SwipeRefreshLayout.pull() {
        SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
                .let { (it.get(this) as SwipeRefreshLayout.OnRefreshListener).onRefresh() }
    }

    /**
     * Turns the picker's wheel to the item, as the user does: the wheel reports the new value.
     */
    fun View.pick(item: String) {
        val wheel = findViewById<NumberPicker>(R.id.numberPickerView)
        val old = wheel.value
        wheel.value = wheel.displayedValues.indexOf(item)
        shadowOf(wheel).onValueChangeListener.onValueChange(wheel, old, wheel.value)
    }

    /**
     * Lets the main looper run, its clock moving on, until the condition holds.
     */
    fun waitUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (condition()) return
            assertTrue("condition not met in $timeoutMs ms", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    /**
     * Follows the started activity's intent, as the system would.
     */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertTrue("expected ${type.simpleName}, got $intent", intent?.component?.className == type.name)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * Waits for the share chooser and returns the URI of the file it sends.
     */
    fun sharedUri(from: Activity, type: String): Uri {
        waitUntil { shadowOf(from).peekNextStartedActivity() != null }
        val chooser = shadowOf(from).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(type, send.type)
        return send.getParcelableExtra(Intent.EXTRA_STREAM)!!
    }

    /**
     * Starts the app and logs in through the login screen.
     */
    fun loginAs(gamertag: String): TabbedActivity {
        val startup = Robolectric.buildActivity(StartupActivity::class.java).setup().get()
        val login = next(startup, LoginActivity::class.java)
        login.findViewById<EditText>(R.id.editTextGamertag).setText(gamertag)
        login.findViewById<android.view.View>(R.id.buttonLogin).performClick()
        waitUntil { login.isFinishing }
        return next(login, TabbedActivity::class.java)
    }

    companion object {
        private var server: StubApiServer? = null
    }
}
