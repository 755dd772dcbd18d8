/*
 * Decides where the app starts. It initializes the mobile ads SDK and reads the stored gamer from
 * CurrentUserStore. If a gamer is found, it opens TabbedActivity with that gamer attached as an
 * extra; otherwise it opens LoginActivity.
 */
package uk.velvavan.XboxDVR.startup

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.MobileAds

import uk.velvavan.XboxDVR.data.CurrentUserStore
import uk.velvavan.XboxDVR.common.TabbedActivity
import uk.velvavan.XboxDVR.gamer.Gamer
import uk.velvavan.XboxDVR.login.LoginActivity

class StartupActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MobileAds.initialize(this)
        val currentUserStore = CurrentUserStore(this)
        val currentUser: Gamer? = currentUserStore.getGamer()

        if (currentUser != null) {
            openTabbedActivity(currentUser)
        } else {
            navigateToLogin()
        }

        // Finishing right after starting the next screen takes this screen off the back stack, so
        // pressing back from login or the tabs leaves the app rather than returning to an empty
        // screen.
        finish()
    }

    private fun navigateToLogin() {
        val loginIntent = Intent(this, LoginActivity::class.java)
        startActivity(loginIntent)
    }

    private fun openTabbedActivity(gamer: Gamer) {
        val tabbedIntent = Intent(this, TabbedActivity::class.java)
        // The receiving screen must read the gamer back under this exact key, and Gamer has to be
        // Parcelable or Serializable for this putExtra overload to accept it.
        tabbedIntent.putExtra("uk.velvavan.XboxDVRextra.current_gamer", gamer)
        startActivity(tabbedIntent)
    }
}
