package app.planner.storage

import android.content.Context
import io.realm.RealmConfiguration

/**
 * Builds the configuration of the app's local store, used when Realm has no default one.
 */
object RealmConfigFactory {
    fun create(context: Context): RealmConfiguration = RealmConfiguration.Builder().name("default.realm").build()
}
