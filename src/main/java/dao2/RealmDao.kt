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
    private val realm: Realm?
    private val name: String?

    constructor(realmApp: RealmManager) {
        this.realmApp = realmApp
        this.realm = null
        this.name = null
    }

    constructor(realm: Realm, name: String?) {
        this.realmApp = null
        this.realm = realm
        this.name = name
    }

    protected fun getName(): String? {
        return name
    }

    protected fun getRealm(): Realm {
        // In RealmManager mode the realm field is null, so this throws if the manager has no
        // current realm.
        return realmApp?.getCurrentRealm() ?: realm!!
    }

    protected fun <T> liveQuery(wrapped: Realm.() -> LiveData<T>): LiveData<T> {
        // With a fixed realm that is closed, the result never emits. With a manager, switchMap
        // reruns the query each time the live realm changes.
        return if (realmApp == null) {
            if (!getRealm().isClosed) {
                getRealm().wrapped()
            } else {
                MutableLiveData()
            }
        } else realmApp.getLiveRealm().switchMap { liveRealm -> liveOrEmpty(wrapped, liveRealm) }
    }

    // Yields an empty LiveData while no open realm is available
    private fun <T> liveOrEmpty(wrapped: Realm.() -> LiveData<T>, realm: Realm?): LiveData<T> {
        return if (realm != null && !realm.isClosed) realm.wrapped() else MutableLiveData()
    }
}
