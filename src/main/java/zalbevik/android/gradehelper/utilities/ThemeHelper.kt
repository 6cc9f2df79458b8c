package zalbevik.android.gradehelper.utilities

import android.app.Activity
import com.google.android.material.color.DynamicColors

/** Applies the app's colours to a screen: the system's dynamic colours where the device has them. */
object ThemeHelper {

    fun applyTheme(activity: Activity) {
        DynamicColors.applyToActivityIfAvailable(activity)
    }

    fun applyTo(activity: Activity) = applyTheme(activity)
}
