/*
 * Provides two identical tables that map ThemeManager.Theme constants to int codes by ordinal,
 * with Light as 1 and Dark as 2.
 */
package uk.velvavan.XboxDVR.userPreferences.theme;

public final class ThemeSwitchMap {
    /**
     * Any other Theme constant stays 0.
     */
    public static final int[] themeMapA = new int[ThemeManager.Theme.values().length];
    public static final int[] themeMapB;

    static {
        themeMapA[ThemeManager.Theme.Light.ordinal()] = 1;
        themeMapA[ThemeManager.Theme.Dark.ordinal()] = 2;
        themeMapB = new int[ThemeManager.Theme.values().length];
        themeMapB[ThemeManager.Theme.Light.ordinal()] = 1;
        themeMapB[ThemeManager.Theme.Dark.ordinal()] = 2;
    }
}
