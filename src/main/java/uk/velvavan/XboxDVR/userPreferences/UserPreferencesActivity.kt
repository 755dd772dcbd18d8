/*
 * Shows and toggles the dark-mode preference, acting as the View half of UserPreferencesPresenter.
 * onCreate builds a ThemeManager, applies the saved theme before inflating the layout, and then
 * asks the presenter to show the current theme. The presenter calls back into setDarkModeChecked,
 * which sets the switch and wires both the switch and the close button. Each toggle goes through
 * the presenter to ThemeManager and then returns here to set RESULT_OK and recolor the views;
 * onResume also recolors.
 */
package uk.velvavan.XboxDVR.userPreferences

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.joanzapata.iconify.IconDrawable
import com.joanzapata.iconify.fonts.FontAwesomeIcons

import uk.velvavan.XboxDVR.R
import uk.velvavan.XboxDVR.common.extensions.getThemeColor
import uk.velvavan.XboxDVR.userPreferences.theme.ThemeManager

class UserPreferencesActivity : AppCompatActivity(), UserPreferencesPresenter.View {
    private lateinit var presenter: UserPreferencesPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Determine the theme
        val themeManager = ThemeManager(this)

        // Theme must be set BEFORE setContentView
        setTheme(themeManager.getThemeResId())

        setContentView(R.layout.activity_user_preferences)

        presenter = UserPreferencesPresenter(this, themeManager)

        presenter.showCurrentTheme()
    }

    override fun onResume() {
        super.onResume()
        presenter.refreshColors()
    }

    override fun setDarkModeChecked(checked: Boolean) {
        // The checked state is set before the listener is attached, so setting the initial value
        // does not call onDarkModeToggled and store the theme again.
        findViewById<Switch?>(R.id.darkModeSwitch)?.isChecked = checked
        findViewById<Switch?>(R.id.darkModeSwitch)?.setOnCheckedChangeListener { _, isChecked ->
            presenter.onDarkModeToggled(isChecked)
        }

        // The close button is only wired here, so it works only after the presenter has called
        // setDarkModeChecked, which happens once, from showCurrentTheme in onCreate.
        val closeButton = findViewById<ImageButton?>(R.id.closeSubActivityButton)

        closeButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                finish()
            }
        })

        closeButton?.setImageDrawable(
            IconDrawable(this, FontAwesomeIcons.fa_times)
                .colorRes(R.color.white)
        )
    }

    override fun returnResult() {
        // Passes back the intent that started this screen as the result data, or a blank intent if
        // there is none, so the caller sees RESULT_OK once any toggle has happened.
        val returnIntent = intent ?: Intent()
        setResult(Activity.RESULT_OK, returnIntent)
    }

    override fun applyThemeColors() {
        val titleView = findViewById<TextView?>(R.id.titleBarTitle)
        // Colors are resolved from theme attributes of this activity. After ThemeManager calls
        // setTheme on this context, they pick up the newly chosen theme without recreating the
        // screen.
        titleView?.setTextColor(getThemeColor(R.attr.text))

        val backgroundView = findViewById<LinearLayout?>(R.id.contentView)
        backgroundView?.setBackgroundColor(getThemeColor(R.attr.backgrounds))
    }
}
