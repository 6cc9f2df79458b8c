package app.planner.storage

import androidx.lifecycle.LiveData
import io.realm.OrderedCollectionChangeSet
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.RealmResults

class RealmLiveData<T>(private val results: RealmResults<T>) : LiveData<RealmResults<T>>() {
    private val listener = OrderedRealmCollectionChangeListener<RealmResults<T>> { collection, changeSet ->
        onResultsChanged(collection, changeSet)
    }

    /**
     * Publishes the results at once only when they are loaded; otherwise nothing is emitted until a
     * change arrives.
     */
    init {
        if (results.isLoaded) {
            value = results
        }
    }

    /**
     * The listener is added while the LiveData is observed and removed when it no longer is, and
     * only while the results are valid.
     */
    override fun onActive() {
        super.onActive()
        if (results.isValid) {
            results.addChangeListener(listener)
            if (results.isLoaded) {
                value = results
            }
        }
    }

    override fun onInactive() {
        super.onInactive()
        if (results.isValid) {
            results.removeChangeListener(listener)
        }
    }

    /**
     * The change set is ignored; every change republishes the whole collection.
     */
    private fun onResultsChanged(collection: RealmResults<T>, changeSet: OrderedCollectionChangeSet) {
        value = collection
    }
}
