/*
 * Shows a gamertag form and acts as the LoginView that LoginPresenter drives. onCreate applies the
 * theme, builds the repository and presenter, then calls presenter.start, which wires the login
 * button and logs the screen view; onResume asks the presenter to re-apply theme colours each time
 * the activity returns. A tap on the button cleans the typed gamertag and, if anything is left,
 * passes it to the presenter. The presenter then switches the loading state, shows error toasts
 * or, on success, calls openTabbedActivity, which starts TabbedActivity with the gamer and closes
 * this screen.
 */
package uk.velvavan.XboxDVR.login

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import uk.velvavan.XboxDVR.R
import uk.velvavan.XboxDVR.common.TabbedActivity
import uk.velvavan.XboxDVR.common.extensions.getThemeColor
import uk.velvavan.XboxDVR.common.view.RoundedButton
import uk.velvavan.XboxDVR.data.AppSchedulerProvider
import uk.velvavan.XboxDVR.gamer.Gamer
import uk.velvavan.XboxDVR.login.LoginPresenter.LoginView
import uk.velvavan.XboxDVR.userPreferences.theme.ThemeManager

class LoginActivity : AppCompatActivity(), LoginView {

    private val defaultTextSize = 12f
    private lateinit var presenter: LoginPresenter
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The theme is set before setContentView so the inflated layout resolves its theme
        // attributes against it.
        setTheme(ThemeManager(this).getThemeResId())
        setContentView(R.layout.activity_login)

        val schedulerProvider = AppSchedulerProvider()
        val loginRepository = LoginRepository(schedulerProvider, this)
        // The presenter holds this activity as its view, so its callbacks land in the overrides
        // below.
        presenter = LoginPresenter(this, loginRepository)

        // start calls setupViews and then logScreenView("Login"), so the button has its click
        // listener only after this call.
        presenter.start()
    }

    override fun onResume() {
        super.onResume()

        // Theme colours are read again on every resume, not only once in onCreate.
        presenter.onResume()
    }

    override fun setupViews() {
        findViewById<RoundedButton>(R.id.buttonLogin)?.setOnClickListener {
            onSubmitClicked()
        }
        // The spinner starts hidden; showLoading and hideLoading toggle it afterwards.
        findViewById<ProgressBar>(R.id.progressBarLogin)?.visibility = View.GONE
    }

    override fun applyTheme() {
        // getThemeColor resolves a theme attribute to a colour, so these colours follow whichever
        // theme setTheme applied.
        findViewById<ConstraintLayout>(R.id.layoutLogin)
                ?.setBackgroundColor(getThemeColor(R.attr.backgrounds))

        findViewById<AppCompatEditText>(R.id.editTextGamertag)
                ?.setTextColor(getThemeColor(R.attr.text))
        findViewById<AppCompatEditText>(R.id.editTextGamertag)
                ?.setHintTextColor(getThemeColor(R.attr.textSubtitle))
    }

    override fun logScreenView(name: String) {
        // The analytics instance is fetched again on each call; with null parameters the event
        // carries only its name.
        firebaseAnalytics = Firebase.analytics
        firebaseAnalytics.logEvent(name, null)
    }

    override fun showLoading() {
        findViewById<ProgressBar>(R.id.progressBarLogin)?.visibility = View.VISIBLE
        // A text size of 0 hides the button label while the spinner shows; hideLoading restores
        // defaultTextSize (12).
        findViewById<RoundedButton>(R.id.buttonLogin)?.setTextSize(0f)
    }

    override fun hideLoading() {
        findViewById<ProgressBar>(R.id.progressBarLogin)?.visibility = View.GONE
        findViewById<RoundedButton>(R.id.buttonLogin)?.setTextSize(defaultTextSize)
    }

    override fun showMessage(message: String, duration: Int) {
        Toast.makeText(this, message, duration).show()
    }

    override fun openTabbedActivity(gamer: Gamer) {
        val intent = Intent(this, TabbedActivity::class.java).apply {
            // Gamer must be Parcelable or Serializable for this putExtra overload to accept it.
            putExtra("uk.velvavan.XboxDVRextra.current_gamer", gamer)
        }
        startActivity(intent)

        // finish removes the login screen from the back stack, so Back from the tabs does not
        // return here.
        finish()
    }

    private fun onSubmitClicked() {
        findViewById<AppCompatEditText>(R.id.editTextGamertag)?.clearFocus()
        val rawGamertag: String = findViewById<AppCompatEditText>(R.id.editTextGamertag)?.text.toString()
        // Surrounding whitespace is trimmed and every '#' is removed, e.g. "  Player#1234 "
        // becomes "Player1234" and "#" becomes empty.
        val trimmedGamertag = rawGamertag.trim().replace("#", "")

        // An empty result shows a toast and never reaches the presenter.
        if (trimmedGamertag.isEmpty()) {
            showMessage(getString(R.string.error_message_empty_gamertag), Toast.LENGTH_SHORT)
        } else {
            presenter.login(trimmedGamertag)
        }
    }
}
