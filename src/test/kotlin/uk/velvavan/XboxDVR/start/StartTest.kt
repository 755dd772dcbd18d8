/*
 * Covers startup routing, login, logout, tab switching, the friend view and the dark-mode
 * preference. start builds StartupActivity, which finishes and starts LoginActivity or
 * TabbedActivity depending on whether CurrentUserStore holds a gamer. openLogin follows that route
 * into the login screen. Gamers move between screens as serializable extras under gamerKey, so the
 * tests read them back from started intents and fragment arguments. idle drains the main looper
 * after clicks whose effects are posted rather than run at once.
 */
package uk.velvavan.XboxDVR.start

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import uk.velvavan.XboxDVR.AppTestBase
import uk.velvavan.XboxDVR.R
import uk.velvavan.XboxDVR.clips.ClipsFragment
import uk.velvavan.XboxDVR.common.TabbedActivity
import uk.velvavan.XboxDVR.data.CurrentUserStore
import uk.velvavan.XboxDVR.friends.FriendsFragment
import uk.velvavan.XboxDVR.gamer.Gamer
import uk.velvavan.XboxDVR.gamesList.GamesListFragment
import uk.velvavan.XboxDVR.login.LoginActivity
import uk.velvavan.XboxDVR.screenshots.ScreenshotsFragment
import uk.velvavan.XboxDVR.startup.StartupActivity
import uk.velvavan.XboxDVR.userPreferences.UserPreferencesActivity

class StartTest : AppTestBase() {

    /**
     * Must match the app's extra key exactly, or the getSerializableExtra and getSerializable
     * lookups below return null.
     */
    private val gamerKey = "uk.velvavan.XboxDVRextra.current_gamer"

    /**
     * setup() takes the activity through creation to resumed, so its routing has already happened
     * when it is returned.
     */
    private fun start() = Robolectric.buildActivity(StartupActivity::class.java).setup().get()

    private fun openLogin(): LoginActivity = next(start(), LoginActivity::class.java)

    private fun submit(login: LoginActivity, text: String) {
        login.findViewById<EditText>(R.id.editTextGamertag).setText(text)
        login.findViewById<View>(R.id.buttonLogin).performClick()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Colour resources are read through the application context and compared with view backgrounds
     * and text colours.
     */
    private fun color(id: Int) = ContextCompat.getColor(RuntimeEnvironment.getApplication(), id)

    @Test
    fun launchOpensLoginWithoutStoredGamerAndTabsWithOne() {
        val first = start()
        assertTrue(first.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(first).nextStartedActivity.component?.className)

        // loginAs leaves a stored gamer, so the second start routes to the tabs and passes that
        // gamer.
        loginAs("Velvet Fox")
        val second = start()
        val tabs = shadowOf(second).nextStartedActivity
        assertEquals(TabbedActivity::class.java.name, tabs.component?.className)
        assertEquals("2533274900000001", (tabs.getSerializableExtra(gamerKey) as Gamer).xuid)
        assertTrue(second.isFinishing)
    }

    @Test
    fun loginCleansTheGamertagShowsTheSpinnerAndStoresTheGamer() {
        val login = openLogin()
        // Surrounding spaces and '#' signs are removed before lookup: the stored gamertag is
        // "Velvet Fox".
        submit(login, "  #Velvet# Fox ")
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.progressBarLogin).visibility)

        waitUntil { login.isFinishing }
        assertEquals(View.GONE, login.findViewById<View>(R.id.progressBarLogin).visibility)
        // The same Gamer must be both stored and passed to the tabs, with the picture URL built
        // from the server base property.
        val expected = Gamer("Velvet Fox", "2533274900000001", "12345",
                System.getProperty("xboxdvr.api.url") + "media/pic-2533274900000001.png")
        assertEquals(expected, CurrentUserStore(login).getGamer())
        val intent = shadowOf(login).nextStartedActivity
        assertEquals(TabbedActivity::class.java.name, intent.component?.className)
        assertEquals(expected, intent.getSerializableExtra(gamerKey))
    }

    @Test
    fun loginRefusesEmptyInputAndShowsTheServerErrorForAnUnknownGamertag() {
        val login = openLogin()
        // " # " is empty once cleaned, so it is refused on the device with no spinner and no
        // request.
        submit(login, " # ")
        assertEquals(login.getString(R.string.error_message_empty_gamertag), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, login.findViewById<View>(R.id.progressBarLogin).visibility)

        // For an unknown gamertag the server's message is shown, and nothing is stored or started.
        submit(login, "Nobody Here")
        waitUntil { ShadowToast.getTextOfLatestToast() == "No gamer found with the gamertag Nobody Here" }
        assertEquals(View.GONE, login.findViewById<View>(R.id.progressBarLogin).visibility)
        assertFalse(login.isFinishing)
        assertNull(shadowOf(login).nextStartedActivity)
        assertNull(CurrentUserStore(login).getGamer())
    }

    @Test
    fun logoutFromTheAvatarDialogClearsTheGamer() {
        val tabs = loginAs("Velvet Fox")
        tabs.findViewById<View>(R.id.avatarButton).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(tabs.getString(R.string.logout_title), dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        // Confirming runs the logout; idle lets its posted work finish before the checks.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        assertTrue(tabs.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(tabs).nextStartedActivity.component?.className)
        assertNull(CurrentUserStore(tabs).getGamer())
        // A fresh start after logout routes back to login, proving the store really was cleared.
        assertEquals(LoginActivity::class.java.name, shadowOf(start()).nextStartedActivity.component?.className)
    }

    @Test
    fun bottomNavigationSwitchesTabsAndTheActionIcon() {
        val tabs = loginAs("Velvet Fox")
        val navigation = tabs.findViewById<BottomNavigationView>(R.id.bottomNavigation)
        // Looked up on each call because every tab switch replaces the fragment in the container.
        fun shown() = tabs.supportFragmentManager.findFragmentById(R.id.container)!!
        val action = tabs.findViewById<TextView>(R.id.actionIcon)

        assertTrue(shown() is ClipsFragment)
        assertEquals("Clips", tabs.title)
        assertEquals("Velvet Fox", (shown().arguments!!.getSerializable(gamerKey) as Gamer).gamertag)
        action.performClick()
        val preferences = shadowOf(tabs).nextStartedActivityForResult
        assertEquals(UserPreferencesActivity::class.java.name, preferences.intent.component?.className)
        // From the first tab the action icon opens preferences for a result with request code 0.
        assertEquals(0, preferences.requestCode)

        navigation.findViewById<View>(R.id.navigation_screenshots).performClick()
        idle()
        assertTrue(shown() is ScreenshotsFragment)
        assertEquals("Screenshots", tabs.title)

        navigation.findViewById<View>(R.id.navigation_achievements).performClick()
        idle()
        assertTrue(shown() is GamesListFragment)
        assertEquals("Achievements", tabs.title)

        navigation.findViewById<View>(R.id.navigation_friends).performClick()
        idle()
        assertTrue(shown() is FriendsFragment)
        assertEquals("Friends", tabs.title)
        assertEquals(tabs.getString(R.string.icon_search), action.text.toString())
        // Earlier started intents are cleared so the assertNull below reflects only this click,
        // which reveals the add-favourite row instead of starting anything.
        shadowOf(tabs).clearNextStartedActivities()
        action.performClick()
        assertEquals(View.VISIBLE, tabs.findViewById<View>(R.id.addFavouriteLayout).visibility)
        assertNull(shadowOf(tabs).peekNextStartedActivity())
    }

    @Test
    fun friendViewHidesFriendsAvatarAndActionAndCloses() {
        // The viewing_friend flag makes the tabs show another gamer; empty strings are enough for
        // the fields this test never reads.
        val intent = Intent(RuntimeEnvironment.getApplication(), TabbedActivity::class.java)
                .putExtra(gamerKey, Gamer("Amber Owl", "2533274900000002", "", ""))
                .putExtra("uk.velvavan.XboxDVRextra.viewing_friend", true)
        val tabs = Robolectric.buildActivity(TabbedActivity::class.java, intent).setup().get()
        val menu = tabs.findViewById<BottomNavigationView>(R.id.bottomNavigation).menu
        // The friends item is removed, leaving 3 items.
        assertEquals(3, menu.size())
        assertNull(menu.findItem(R.id.navigation_friends))
        assertEquals(View.GONE, tabs.findViewById<View>(R.id.avatarButton).visibility)
        assertEquals(View.GONE, tabs.findViewById<View>(R.id.actionIcon).visibility)
        val close = tabs.findViewById<View>(R.id.closeButton)
        assertEquals(View.VISIBLE, close.visibility)
        close.performClick()
        assertTrue(tabs.isFinishing)
    }

    @Test
    fun darkModeSwitchSavesTheThemeRecoloursAndRecreatesTheTabs() {
        // Built through a controller so that controller.get() returns the new instance after
        // recreation.
        val controller = Robolectric.buildActivity(TabbedActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), TabbedActivity::class.java)
                        .putExtra(gamerKey, Gamer("Velvet Fox", "2533274900000001", "", System.getProperty("xboxdvr.api.url") + "media/pic-2533274900000001.png"))).setup()
        val tabs = controller.get()
        tabs.findViewById<View>(R.id.actionIcon).performClick()
        val request = shadowOf(tabs).nextStartedActivityForResult
        val preferences = Robolectric.buildActivity(UserPreferencesActivity::class.java, request.intent).setup().get()
        val switch = preferences.findViewById<Switch>(R.id.darkModeSwitch)
        assertFalse(switch.isChecked)

        // Toggling sets RESULT_OK at once and recolours the preferences screen without restarting
        // it.
        switch.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(preferences).resultCode)
        assertEquals(color(R.color.darkBackground),
                (preferences.findViewById<LinearLayout>(R.id.contentView).background as ColorDrawable).color)
        assertEquals(color(R.color.lightBackgroundSecondary), (switch.background as ColorDrawable).color)
        assertEquals(color(R.color.lightText), switch.currentTextColor)

        // Counts live threads named "Picasso-Dispatcher", before and after recreation.
        val picassoThreads = { Thread.getAllStackTraces().keys.count { it.name == "Picasso-Dispatcher" } }
        val threads = picassoThreads()
        // Handing the OK result back makes the tabs recreate themselves with the dark theme.
        shadowOf(tabs).receiveResult(request.intent, Activity.RESULT_OK, null)
        idle()
        val recreated = controller.get()
        assertTrue(recreated !== tabs)
        // The avatar loads through the one shared image loader, which starts no new threads
        assertEquals(threads, picassoThreads())
        assertEquals(color(R.color.darkBackground),
                (recreated.findViewById<ConstraintLayout>(R.id.rootLayout).background as ColorDrawable).color)

        // A new preferences screen built with no intent still shows dark mode on, so the choice
        // was saved, not only applied.
        val again = Robolectric.buildActivity(UserPreferencesActivity::class.java).setup().get()
        assertTrue(again.findViewById<Switch>(R.id.darkModeSwitch).isChecked)
    }
}
