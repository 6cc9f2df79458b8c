/*
 * Holds the current Realm process-wide as LiveData, so observers learn when setRealm replaces it,
 * and getRealm derives a configuration from it or falls back.
 */
package app.planner.storage

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.realm.Realm
import io.realm.RealmConfiguration

class RealmManager private constructor() {
    /**
     * The holder starts empty, so currentRealm is null until setRealm is first called.
     */
    private val realmHolder = MutableLiveData<Realm?>()
    private val realmLive: LiveData<Realm?> = realmHolder

    val liveRealm: LiveData<Realm?>
        get() = realmLive

    val currentRealm: Realm?
        get() = realmHolder.value

    fun getRealm(context: Context): RealmConfiguration {
        // Falls back in order: the held realm's configuration, then the default one, and only then
        // a freshly built configuration.
        return currentRealm?.getConfiguration() ?: Realm.getDefaultConfiguration() ?: RealmConfigFactory.create(context)
    }

    fun setRealm(realm: Realm) {
        // This is LiveData setValue, which may only be called on the main thread.
        realmHolder.value = realm
    }

    companion object {
        @Volatile
        private var instance: RealmManager? = null

        fun getInstance(): RealmManager {
            // The volatile read skips the lock once an instance exists, and the second check
            // inside the lock stops two racing threads from each creating one.
            return instance ?: synchronized(this) { instance ?: RealmManager().also { instance = it } }
        }
    }
}
