package app.planner.storage

import android.content.Context
import androidx.lifecycle.n0_2
import io.realm.Realm
import io.realm.RealmConfiguration

class RealmManager private constructor() {
    private val realmHolder = n0_2<Realm?>()
    private val realmLive: n0_2<Realm?> = realmHolder

    val liveRealm: n0_2<Realm?>
        get() = realmLive

    val currentRealm: Realm?
        get() = realmHolder.f()

    fun getRealm(context: Context): RealmConfiguration {
        // Falls back in order: the held realm's T(), then Realm.m1(), and only then a freshly
        // built configuration.
        return currentRealm?.T() ?: Realm.m1() ?: RealmConfigFactory.create(context)
    }

    fun setRealm(realm: Realm) {
        realmHolder.p(realm)
    }

    companion object {
        @Volatile
        private var instance: RealmManager? = null

        fun getInstance(): RealmManager {
            // Second null check inside the lock stops two threads each creating an instance;
            // @Volatile makes the assignment visible.
            return instance ?: synchronized(this) { instance ?: RealmManager().also { instance = it } }
        }
    }
}
