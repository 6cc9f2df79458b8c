/*
 * Styles the system navigation bar for the current night mode, leaving it untouched when dynamic
 * color is on or below Android 8.
 */
package util.ext

import android.app.Activity
import android.content.res.Configuration
import android.os.Build
import android.view.View

/**
 * Applies the navigation bar color and matches the navigation bar icon style
 * to the current night mode.
 */
fun Activity.applyNavigationBarStyle(isDynamicColor: Boolean, navColor: Int?) {
    if (isDynamicColor) return

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

    if (navColor != null) {
        window.navigationBarColor = navColor
    }

    // Night mode clears the light-navigation-bar flag to get light icons, day mode sets it to get
    // dark icons, and an undefined mode changes nothing.
    when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
        Configuration.UI_MODE_NIGHT_YES ->
            window.decorView.systemUiVisibility =
                window.decorView.systemUiVisibility and
                    View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
        Configuration.UI_MODE_NIGHT_NO ->
            window.decorView.systemUiVisibility =
                window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
    }
}
