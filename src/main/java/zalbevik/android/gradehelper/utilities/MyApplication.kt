package zalbevik.android.gradehelper.utilities

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.utilities.gradehelper.GradeColors
import androidx.work.Configuration
import java.util.Locale
import zalbevik.android.gradehelper.widgets.WidgetUpdates

/** The application: created from the manifest before any screen. */
class MyApplication : Application(), Configuration.Provider {

    /** WorkManager starts on first use with this configuration (the widgets' sessions run in it). */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    /** Signed-in state, read by the repositories' sync switch. */
    val settingsStore by lazy { SettingsStore() }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannels()
        WidgetUpdates.observeChanges(this)
    }

    /** The channels NotificationFactory posts on: "ch_agenda" for events, "ch_timetable" for lessons. */
    private fun createNotificationChannels() {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel("ch_agenda", getString(R.string.notification_channel_agenda), NotificationManager.IMPORTANCE_DEFAULT)
        )
        manager.createNotificationChannel(
            NotificationChannel("ch_timetable", getString(R.string.notification_channel_timetable), NotificationManager.IMPORTANCE_DEFAULT)
        )
    }

    companion object {
        /** The locale the app's texts and dates are shown in. */
        fun getLocale(context: Context): Locale = context.resources.configuration.locales[0]

        fun locale(context: Context): Locale = getLocale(context)

        /** The chosen grading system. */
        fun getGradingSystem(context: Context): GradeColors? = GradeColors.selected(context)

        fun getGradeColors(context: Context): GradeColors? = getGradingSystem(context)
    }
}
