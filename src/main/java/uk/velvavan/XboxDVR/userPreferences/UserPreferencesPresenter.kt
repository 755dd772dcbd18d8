package uk.velvavan.XboxDVR.userPreferences

import uk.velvavan.XboxDVR.userPreferences.theme.ThemeManager

class UserPreferencesPresenter(private val view: View2,
                               private val userPreferencesManager: ThemeManager) {

    fun showCurrentTheme() {
        view.setDarkModeChecked(userPreferencesManager.isDarkTheme())
    }

    fun refreshColors() {
        view.applyThemeColors()
    }

    /**
     * The theme is saved and set on the context before colors are refreshed, so applyThemeColors
     * reads the new theme's attributes.
     */
    fun onDarkModeToggled(checked: Boolean) {
        userPreferencesManager.applyTheme(
            if (checked) ThemeManager.Theme.Dark else ThemeManager.Theme.Light
        )
        view.returnResult()
        view.applyThemeColors()
    }

    interface View2 {
        fun setDarkModeChecked(isChecked: Boolean)
        fun returnResult()
        fun applyThemeColors()
    }
}
