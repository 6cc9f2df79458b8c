package tracking

import android.app.Application

/**
 * Stand-in for the app's usage tracker (an analytics service that can't be had here): it only
 * remembers the application it was started with; nothing is sent anywhere.
 */
object AppTracker {
    var application: Application? = null
        private set

    fun initialize(application: Application) {
        this.application = application
    }
}
