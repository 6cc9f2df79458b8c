package zalbevik.android.gradehelper.utilities

import android.app.Application
import android.content.Context
import zalbevik.android.gradehelper.utilities.gradehelper.GradeColors
import java.util.Locale

/** The application: created from the manifest before any screen. */
class MyApplication : Application() {

    /** Signed-in state, read by the repositories' sync switch. */
    val settingsStore by lazy { SettingsStore() }

    companion object {
        /** The locale the app's texts and dates are shown in. */
        fun getLocale(context: Context): Locale = context.resources.configuration.locales[0]

        fun locale(context: Context): Locale = getLocale(context)

        /** The chosen grading system. */
        fun getGradingSystem(context: Context): GradeColors? = GradeColors.selected(context)

        fun getGradeColors(context: Context): GradeColors? = getGradingSystem(context)
    }
}
