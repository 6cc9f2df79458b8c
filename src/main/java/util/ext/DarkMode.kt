/*
 * Reads the night bits of the current UI mode from the context's resource configuration.
 */
package util.ext

import android.content.Context
import android.content.res.Configuration

/**
 * Whether it's currently dark mode.
 */
fun Context.isDarkMode(): Boolean {
    return resources.configuration.uiMode.and(Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
}
