/*
 * Keeps the chosen theme in a field that mirrors the default SharedPreferences under a single key,
 * and loads it during construction. applyTheme updates the field, stores the theme's name, and
 * sets the matching style on the given context. getThemeResId and isDarkTheme only read the field.
 */
package uk.velvavan.XboxDVR.userPreferences.theme

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import uk.velvavan.XboxDVR.R

class ThemeManager(private val context: Context) {
    enum class Theme(private val label: String) {
        Light("Light"),
        Dark("Dark")
    }

    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    private var theme: Theme = Theme.Light

    init {
        loadSavedTheme()
    }

    fun applyTheme(theme: Theme) {
        // These strings match the enum constant names exactly, because loadSavedTheme parses them
        // back with valueOf.
        val themeName = when (theme) {
            Theme.Light -> "Light"
            Theme.Dark -> "Dark"
        }
        this.theme = theme
        val editor = preferences.edit()
        editor.putString(SELECTED_THEME_OPTION, themeName)
        // apply() writes in the background. The field was already updated, so getThemeResId below
        // returns the new style immediately.
        editor.apply()

        context.setTheme(getThemeResId())
    }

    fun getThemeResId(): Int {
        return when (theme) {
            Theme.Light -> R.style.Theme_Light
            Theme.Dark -> R.style.Theme_Dark
        }
    }

    fun isDarkTheme(): Boolean {
        return theme == Theme.Dark
    }

    private fun loadSavedTheme() {
        // A missing key defaults to Light. Any stored value that is not exactly "Light" or "Dark"
        // makes valueOf throw IllegalArgumentException during construction.
        val themeLabel = preferences.getString(SELECTED_THEME_OPTION, "Light") ?: "Light"
        theme = Theme.valueOf(themeLabel)
    }

    companion object {
        private const val SELECTED_THEME_OPTION = "SELECTED_THEME"
    }
}
