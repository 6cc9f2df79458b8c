package livedata

import android.app.Activity
import app.planner.storage.RealmManager
import io.realm.Realm

/**
 * Gives the data layer its live Realm: RealmManager's current realm, which the DAOs and their
 * LiveData read, is opened on the default configuration when no screen has opened it yet.
 */
fun Activity.initLiveData() {
    val manager = RealmManager.getInstance()
    if (manager.currentRealm == null) manager.setRealm(Realm.getDefaultInstance())
}

@JvmName("initLiveDataOf")
fun initLiveData(activity: Activity) = activity.initLiveData()
