package zalbevik.android.gradehelper.utilities

import android.app.Application
import android.content.Context
import androidx.work.Configuration
import java.util.Locale
import zalbevik.android.gradehelper.widgets.WidgetUpdates

/** The application: created from the manifest before any screen. */
class MyApplication : Application(), Configuration.Provider {

    /** WorkManager starts on first use with this configuration (the widgets' sessions run in it). */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        WidgetUpdates.observeChanges(this)
    }

    companion object {
        /** The locale the app's texts and dates are shown in. */
        fun getLocale(context: Context): Locale = context.resources.configuration.locales[0]

        fun locale(context: Context): Locale = getLocale(context)
    }
}
