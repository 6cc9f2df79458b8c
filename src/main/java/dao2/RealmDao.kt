package dao2

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import io.realm.Realm
import app.planner.storage.RealmManager

/**
 * A DAO runs against either a RealmManager or a fixed realm with a name. Each constructor leaves
 * the other mode's fields null.
 */
abstract class RealmDao {
    private val realmApp: RealmManager?
    private val fixedRealm: Realm?

    /** The owner id stamped on the rows this DAO writes. */
    protected val ownerId: String?

    constructor(realmApp: RealmManager) {
        this.realmApp = realmApp
        this.fixedRealm = null
        this.ownerId = null
    }

    constructor(realm: Realm, name: String?) {
        this.realmApp = null
        this.fixedRealm = realm
        this.ownerId = name
    }

    // In RealmManager mode the fixed realm is null, so this throws if the manager has no current
    // realm.
    protected val realm: Realm
        get() = realmApp?.currentRealm ?: fixedRealm!!

    protected fun <T> liveQuery(wrapped: (Realm) -> LiveData<T>): LiveData<T> {
        // With a fixed realm that is closed, the result never emits. With a manager, switchMap
        // reruns the query each time the live realm changes.
        return if (realmApp == null) {
            if (!realm.isClosed) {
                wrapped(realm)
            } else {
                MutableLiveData()
            }
        } else realmApp.liveRealm.switchMap { liveRealm -> liveOrEmpty(wrapped, liveRealm) }
    }

    // Yields an empty LiveData while no open realm is available
    private fun <T> liveOrEmpty(wrapped: (Realm) -> LiveData<T>, realm: Realm?): LiveData<T> {
        return if (realm != null && !realm.isClosed) wrapped(realm) else MutableLiveData()
    }
}
