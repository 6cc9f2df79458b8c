package app.planner.storage

import androidx.lifecycle.i0_2
import io.realm.OrderedCollectionChangeSet
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.RealmResults

class RealmLiveData<T>(private val results: RealmResults<T>) : i0_2<RealmResults<T>>() {
    private val listener = OrderedRealmCollectionChangeListener<RealmResults<T>> { collection, changeSet ->
        onResultsChanged(collection, changeSet)
    }

    /**
     * Publishes the results at once only when w() holds; otherwise nothing is emitted until a
     * change arrives.
     */
    init {
        if (results.w()) {
            p(results)
        }
    }

    /**
     * The listener is added here and removed in m(), and only while i() holds.
     */
    override fun l() {
        super.l()
        if (results.i()) {
            results.j(listener)
            if (results.w()) {
                p(results)
            }
        }
    }

    override fun m() {
        super.m()
        if (results.i()) {
            results.o(listener)
        }
    }

    /**
     * The change set is ignored; every change republishes the whole collection.
     */
    private fun onResultsChanged(collection: RealmResults<T>, changeSet: OrderedCollectionChangeSet) {
        p(collection)
    }
}
