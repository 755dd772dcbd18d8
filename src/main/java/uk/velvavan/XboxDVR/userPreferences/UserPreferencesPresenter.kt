/*
 * Mediates between the preferences screen and ThemeManager. It loads the stored theme into the
 * switch, and on each toggle it saves the chosen theme, marks the screen's result as OK, and
 * recolors the views.
 */
package uk.velvavan.XboxDVR.userPreferences

import uk.velvavan.XboxDVR.userPreferences.theme.ThemeManager

class UserPreferencesPresenter(private val view: View,
                               private val themeManager: ThemeManager) {

    fun showCurrentTheme() {
        view.setDarkModeChecked(themeManager.isDarkTheme())
    }

    fun refreshColors() {
        view.applyThemeColors()
    }

    fun onDarkModeToggled(checked: Boolean) {
        themeManager.applyTheme(
            if (checked) ThemeManager.Theme.Dark else ThemeManager.Theme.Light
        )
        // The result is set before recoloring, so the caller learns of the change even if the user
        // leaves straight away.
        view.returnResult()
        view.applyThemeColors()
    }

    interface View {
        fun setDarkModeChecked(isChecked: Boolean)
        fun returnResult()
        fun applyThemeColors()
    }
}
