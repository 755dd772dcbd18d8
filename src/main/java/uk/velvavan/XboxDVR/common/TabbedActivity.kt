/*
 * Hosts a four-tab screen (clips, screenshots, friends, achievements) for either the signed-in
 * gamer or a friend being viewed. Each bottom-navigation selection copies extras from the
 * launching intent into that tab's argument bundle, swaps its fragment into the container,
 * recolours all four tab icons and rewires the toolbar action icon. onCreate applies the stored
 * theme before inflating the layout and selects the clips tab. It then switches to friend-viewing
 * mode when asked: no friends tab, and a close button instead of the avatar. Returning from
 * preferences with RESULT_OK recreates the activity, and the avatar leads to a logout dialog.
 */
package uk.velvavan.XboxDVR.common

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.doubleclick.PublisherAdView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.joanzapata.iconify.IconDrawable
import com.joanzapata.iconify.Iconify
import com.joanzapata.iconify.fonts.FontAwesomeIcons
import com.joanzapata.iconify.fonts.FontAwesomeModule
import com.squareup.picasso.Picasso
import uk.velvavan.XboxDVR.R
import uk.velvavan.XboxDVR.data.CurrentUserStore
import uk.velvavan.XboxDVR.clips.ClipsFragment
import uk.velvavan.XboxDVR.common.extensions.getThemeColor
import uk.velvavan.XboxDVR.common.view.IconTextView
import uk.velvavan.XboxDVR.friends.FriendsFragment
import uk.velvavan.XboxDVR.gamer.Gamer
import uk.velvavan.XboxDVR.gamesList.GamesListFragment
import uk.velvavan.XboxDVR.login.LoginActivity
import uk.velvavan.XboxDVR.screenshots.ScreenshotsFragment
import uk.velvavan.XboxDVR.userPreferences.UserPreferencesActivity
import uk.velvavan.XboxDVR.userPreferences.theme.ThemeManager

class TabbedActivity : AppCompatActivity() {

    /**
     * Each fragment is created once per activity instance and reused on every switch to its tab;
     * only its arguments are reassigned.
     */
    private val clipsFragment: ClipsFragment = ClipsFragment.newInstance()
    private val screenshotsFragment: ScreenshotsFragment = ScreenshotsFragment.newInstance()
    private val friendsFragment: FriendsFragment = FriendsFragment.newInstance()
    private val gamesListFragment: GamesListFragment = GamesListFragment.newInstance()

    /**
     * Each tab has its own bundle, and the same bundle object is refilled and reassigned to the
     * fragment each time that tab is selected.
     */
    private val clipsArgs: Bundle = Bundle()
    private val screenshotsArgs: Bundle = Bundle()
    private val friendsArgs: Bundle = Bundle()

    private val achievementsArgs = Bundle()

    /**
     * Returning true marks the tapped item as selected, and returning false for an unknown id
     * leaves the selection unchanged. Every branch paints its own icon brandGreen and the other
     * three unselectedTab, so exactly one icon is highlighted after any switch.
     */
    private val navigationListener = BottomNavigationView.OnNavigationItemSelectedListener { menuItem ->
        when (menuItem.itemId) {
            R.id.navigation_clips -> {
                // Only the clips and screenshots tabs receive the viewing_friend flag; friends and
                // achievements get just the current gamer.
                clipsArgs.putSerializable("uk.velvavan.XboxDVRextra.current_gamer", intent.getSerializableExtra("uk.velvavan.XboxDVRextra.current_gamer"))
                clipsArgs.putSerializable("uk.velvavan.XboxDVRextra.viewing_friend", intent.getSerializableExtra("uk.velvavan.XboxDVRextra.viewing_friend"))
                clipsFragment.arguments = clipsArgs
                title = getString(R.string.title_activity_clips)
                replaceFragment(clipsFragment)
                findViewById<BottomNavigationView>(R.id.bottomNavigation)?.menu?.findItem(R.id.navigation_clips)?.icon = IconDrawable(this, FontAwesomeIcons.fa_film).colorRes(R.color.brandGreen)
                findViewById<BottomNavigationView>(R.id.bottomNavigation)?.menu?.findItem(R.id.navigation_screenshots)?.icon = IconDrawable(this, FontAwesomeIcons.fa_image).colorRes(R.color.unselectedTab)
                findViewById<BottomNavigationView>(R.id.bottomNavigation)?.menu?.findItem(R.id.navigation_friends)?.icon = IconDrawable(this, FontAwesomeIcons.fa_users).colorRes(R.color.unselectedTab)
                findViewById<BottomNavigationView>(R.id.bottomNavigation)?.menu?.findItem(R.id.navigation_achievements)?.icon = IconDrawable(this, FontAwesomeIcons.fa_trophy).colorRes(R.color.unselectedTab)
                // The single action icon is shared by all tabs, so each branch sets both its glyph
                // and its click handler; otherwise the previous tab's handler would stay attached.
                findViewById<IconTextView>(R.id.actionIcon)?.setText(getString(R.string.icon_settings))
                findViewById<IconTextView>(R.id.actionIcon)?.setOnClickListener {
                    openPreferences()
                }
                true
            }
            R.id.navigation_screenshots -> {
                screenshotsArgs.putSerializable("uk.velvavan.XboxDVRextra.current_gamer", intent.getSerializableExtra("uk.velvavan.XboxDVRextra.current_gamer"))
                screenshotsArgs.putSerializable("uk.velvavan.XboxDVRextra.viewing_friend", intent.getSerializableExtra("uk.velvavan.XboxDVRextra.viewing_friend"))
                screenshotsFragment.arguments = screenshotsArgs
                title = getString(R.string.title_activity_screenshots)
                replaceFragment(screenshotsFragment)
                findViewById<BottomNavigationView>(R.id.bottomNavigation)?.menu?.findItem(R.id.navigation_clips)?.icon =
                        IconDrawable(this, FontAwesomeIcons.fa_film).colorRes(R.color.unselectedTab)
                findViewById<BottomNavigationView>(R.id.bottomNavigation)?.menu?.findItem(R.id.navigation_screenshots)?.icon =
                        IconDrawable(this, FontAwesomeIcons.fa_image).colorRes(R.color.brandGreen)
                findViewById<BottomNavigationView>(R.id.bottomNavigation)?.menu?.findItem(R.id.navigation_friends)?.icon =
                        IconDrawable(this, FontAwesomeIcons.fa_users).colorRes(R.color.unselectedTab)
                findViewById<BottomNavigationView>(R.id.bottomNavigation)?.menu?.findItem(R.id.navigation_achievements)?.icon =
                        IconDrawable(this, FontAwesomeIcons.fa_trophy).colorRes(R.color.unselectedTab)
                findViewById<IconTextView>(R.id.actionIcon)?.setText(getString(R.string.icon_settings))
                findViewById<IconTextView>(R.id.actionIcon)?.setOnClickListener {
                    openPreferences()
                }
                true
            }
            R.id.navigation_friends -> {
                // This branch is reachable only in own-profile mode, because onCreate removes the
                // friends item when viewing a friend.
                friendsArgs.putSerializable("uk.velvavan.XboxDVRextra.current_gamer", intent.getSerializableExtra("uk.velvavan.XboxDVRextra.current_gamer"))
                friendsFragment.arguments = friendsArgs
                title = getString(R.string.title_activity_friends)
                replaceFragment(friendsFragment)
                findViewById<BottomNavigationView>(R.id.bottomNavigation)?.menu?.findItem(R.id.navigation_clips)?.icon = IconDrawable(this, FontAwesomeIcons.fa_film).colorRes(R.color.unselectedTab)
                findViewById<BottomNavigationView>(R.id.bottomNavigation)?.menu?.findItem(R.id.navigation_screenshots)?.icon = IconDrawable(this, FontAwesomeIcons.fa_image).colorRes(R.color.unselectedTab)
                findViewById<BottomNavigationView>(R.id.bottomNavigation)?.menu?.findItem(R.id.navigation_friends)?.icon = IconDrawable(this, FontAwesomeIcons.fa_users).colorRes(R.color.brandGreen)
                findViewById<BottomNavigationView>(R.id.bottomNavigation)?.menu?.findItem(R.id.navigation_achievements)?.icon = IconDrawable(this, FontAwesomeIcons.fa_trophy).colorRes(R.color.unselectedTab)
                // On the friends tab the action icon shows search and calls into the friends
                // fragment, not the preferences screen.
                findViewById<IconTextView>(R.id.actionIcon)?.setText(getString(R.string.icon_search))
                findViewById<IconTextView>(R.id.actionIcon)?.setOnClickListener {
                    friendsFragment.openAddFavourite()
                }
                true
            }
            R.id.navigation_achievements -> {
                achievementsArgs.putSerializable("uk.velvavan.XboxDVRextra.current_gamer", intent.getSerializableExtra("uk.velvavan.XboxDVRextra.current_gamer"))
                gamesListFragment.arguments = achievementsArgs
                title = getString(R.string.title_activity_achievements)
                replaceFragment(gamesListFragment)
                findViewById<BottomNavigationView>(R.id.bottomNavigation)?.menu?.findItem(R.id.navigation_clips)?.icon =
                        IconDrawable(this, FontAwesomeIcons.fa_film).colorRes(R.color.unselectedTab)
                findViewById<BottomNavigationView>(R.id.bottomNavigation)?.menu?.findItem(R.id.navigation_screenshots)?.icon =
                        IconDrawable(this, FontAwesomeIcons.fa_image).colorRes(R.color.unselectedTab)
                findViewById<BottomNavigationView>(R.id.bottomNavigation)?.menu?.findItem(R.id.navigation_friends)?.icon =
                        IconDrawable(this, FontAwesomeIcons.fa_users).colorRes(R.color.unselectedTab)
                findViewById<BottomNavigationView>(R.id.bottomNavigation)?.menu?.findItem(R.id.navigation_achievements)?.icon =
                        IconDrawable(this, FontAwesomeIcons.fa_trophy).colorRes(R.color.brandGreen)
                findViewById<IconTextView>(R.id.actionIcon)?.setText(getString(R.string.icon_settings))
                findViewById<IconTextView>(R.id.actionIcon)?.setOnClickListener {
                    openPreferences()
                }
                true
            }
            else -> false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme must be set before setContentView so the inflated views pick up its
        // attributes; ThemeManager supplies the stored choice.
        setTheme(ThemeManager(this).getThemeResId())
        setContentView(R.layout.activity_tabbed)
        Iconify.with(FontAwesomeModule())

        val adRequest = PublisherAdRequest.Builder().build()
        // Each creation of the activity, including a recreate after preferences change, loads a
        // fresh ad request.
        findViewById<PublisherAdView>(R.id.adView).loadAd(adRequest)

        // Making this toolbar the action bar is what lets the tab listener's title assignments
        // appear on screen.
        setSupportActionBar(findViewById(R.id.toolbarTabbed))

        // Runs before the friend-mode check, so the clips tab is already loaded when the friends
        // item is later removed.
        setupBottomNavigation()

        // A friend's profile is shown without the friends tab and with a close button instead of the avatar
        if (intent.getSerializableExtra("uk.velvavan.XboxDVRextra.viewing_friend") == true) {
            findViewById<BottomNavigationView>(R.id.bottomNavigation)?.menu?.removeItem(R.id.navigation_friends)
            findViewById<ImageButton>(R.id.closeButton)?.setImageDrawable(IconDrawable(this, FontAwesomeIcons.fa_times).colorRes(R.color.white))
            findViewById<ImageButton>(R.id.closeButton)?.visibility = View.VISIBLE
            findViewById<ImageButton>(R.id.closeButton)?.setOnClickListener {
                closeScreen()
            }

            findViewById<ImageButton>(R.id.avatarButton)?.visibility = View.GONE
            // The action icon is hidden here, but tab switches still rewire it. Only the
            // visibility set here keeps it hidden.
            findViewById<IconTextView>(R.id.actionIcon)?.visibility = View.GONE
        } else {
            // The safe cast yields null when the extra is absent or not a Gamer. In that case no
            // picture is loaded, but the avatar button is still shown and opens the logout dialog.
            val gamer = intent.getSerializableExtra("uk.velvavan.XboxDVRextra.current_gamer") as? Gamer
            gamer?.let {
                Picasso.get()
                        .load(it.gamerpic)
                        .resize(200, 200)
                        .into(findViewById<ImageButton>(R.id.avatarButton))
            }
            findViewById<ImageButton>(R.id.avatarButton)?.visibility = View.VISIBLE
            // Clips the picture to the button's outline, so the button background's shape decides
            // the avatar's visible shape.
            findViewById<ImageButton>(R.id.avatarButton)?.clipToOutline = true
            findViewById<ImageButton>(R.id.avatarButton)?.setOnClickListener {
                showLogoutDialog()
            }

            findViewById<ImageButton>(R.id.closeButton)?.visibility = View.GONE
            findViewById<IconTextView>(R.id.actionIcon)?.visibility = View.VISIBLE
        }

        // The screen stays on while this activity is alive; onDestroy clears the flag again.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onResume() {
        super.onResume()
        // Colours are reapplied on every resume, not only on creation.
        applyThemeColors()
    }

    /**
     * Reads the backgrounds and backgroundsSecondary attributes from the current theme and sets
     * them on the root layout, the ad view and the bottom bar.
     */
    private fun applyThemeColors() {
        findViewById<ConstraintLayout>(R.id.rootLayout)?.setBackgroundColor(getThemeColor(R.attr.backgrounds))
        findViewById<PublisherAdView>(R.id.adView)?.setBackgroundColor(getThemeColor(R.attr.backgrounds))
        findViewById<BottomNavigationView>(R.id.bottomNavigation)?.setBackgroundColor(getThemeColor(R.attr.backgroundsSecondary))
    }

    private fun setupBottomNavigation() {
        val bottomNavigation = findViewById<BottomNavigationView>(R.id.bottomNavigation)
        // The listener has to be registered before selectedItemId is set, so that selecting clips
        // goes through it and loads the clips fragment, title and action icon.
        bottomNavigation.setOnNavigationItemSelectedListener(navigationListener)
        bottomNavigation.selectedItemId = R.id.navigation_clips
        // These icons repeat what the clips branch of the listener already sets. They give the bar
        // its initial colours with clips highlighted.
        bottomNavigation.menu.findItem(R.id.navigation_clips).icon = IconDrawable(this, FontAwesomeIcons.fa_film).colorRes(R.color.brandGreen)
        bottomNavigation.menu.findItem(R.id.navigation_screenshots).icon = IconDrawable(this, FontAwesomeIcons.fa_image).colorRes(R.color.unselectedTab)
        bottomNavigation.menu.findItem(R.id.navigation_friends).icon = IconDrawable(this, FontAwesomeIcons.fa_users).colorRes(R.color.unselectedTab)
        bottomNavigation.menu.findItem(R.id.navigation_achievements).icon = IconDrawable(this, FontAwesomeIcons.fa_trophy).colorRes(R.color.unselectedTab)
    }

    private fun replaceFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()

        // Replace removes whatever fragment currently occupies the container and adds the given
        // one; commit schedules the change rather than running it immediately.
        transaction.replace(R.id.container, fragment)
        transaction.commit()
    }

    private fun openPreferences() {
        // Request code 0 is the value that onActivityResult matches to recognise a return from
        // preferences.
        startActivityForResult(Intent(this, UserPreferencesActivity::class.java), 0)
    }

    /**
     * Only code 0 with RESULT_OK triggers recreate, which rebuilds the activity and runs onCreate
     * again with the new theme. Every other result goes to the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            // Preferences were changed: rebuild the screen so the new theme applies
            requestCode == 0 && resultCode == Activity.RESULT_OK -> recreate()
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun closeScreen() {
        // Finishing returns to whichever screen launched this friend view.
        finish()
    }

    private fun showLogoutDialog() {
        // The dialog has only a confirm button; dismissing it any other way leaves the user signed
        // in.
        val dialogBuilder = AlertDialog.Builder(this).apply {
            setTitle(getString(R.string.logout_title))
            setPositiveButton(getString(R.string.logout_button)) { dialog, which ->
                logout()
            }
        }

        dialogBuilder.show()
    }

    private fun logout() {
        // The stored gamer is cleared before the login screen starts, and this activity finishes
        // so Back cannot return to the signed-out tabs.
        CurrentUserStore(this).clearGamer()
        val loginIntent = Intent(this, LoginActivity::class.java)
        startActivity(loginIntent)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the keep-screen-on flag added in onCreate.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    companion object
}
