// Stand-in for io.realm.RealmResults (see Realm.kt for why): the live result of a query, read as a
// List. It runs its query again once the store has changed; findAllAsync results are empty until
// they load on the looper. Change listeners are told after every commit of the store.
package io.realm

import android.os.Handler
import android.os.Looper

class RealmResults<E> internal constructor(
    internal val realm: Realm,
    private val query: () -> List<E>,
    loaded: Boolean
) : AbstractList<E>() {

    @Volatile
    var isLoaded: Boolean = loaded
        private set

    private var rows: List<E> = if (loaded) query() else emptyList()
    private var rowsVersion = realm.store.changes.get()
    private var rowsInTransaction = false

    /** False once the Realm instance the results came from is closed. */
    val isValid: Boolean
        get() = !realm.isClosed

    private fun current(): List<E> {
        if (!isLoaded || realm.isClosed) return rows
        val version = realm.store.changes.get()
        // Inside a transaction the working copy may have changed since the last read.
        val inTransaction = realm.store.writerOfThisThread() === realm
        if (version != rowsVersion || inTransaction || rowsInTransaction) {
            rows = query()
            rowsVersion = version
            rowsInTransaction = inTransaction
        }
        return rows
    }

    override val size: Int
        get() = current().size

    override fun get(index: Int): E = current()[index]

    override fun iterator(): Iterator<E> = current().iterator()

    override fun listIterator(): ListIterator<E> = current().listIterator()

    override fun listIterator(index: Int): ListIterator<E> = current().listIterator(index)

    /** Deletes every object of the results; true when there was any. */
    fun deleteAllFromRealm(): Boolean {
        val objects = current()
        objects.forEach { (it as RealmObject).deleteFromRealm() }
        return objects.isNotEmpty()
    }

    fun addChangeListener(listener: OrderedRealmCollectionChangeListener<RealmResults<E>>) {
        realm.store.addListener(this, listener)
    }

    fun removeChangeListener(listener: OrderedRealmCollectionChangeListener<RealmResults<E>>) {
        realm.store.removeListener(this, listener)
    }

    internal fun loadLater() {
        Handler(Looper.myLooper() ?: Looper.getMainLooper()).post {
            if (realm.isClosed) return@post
            rows = query()
            rowsVersion = realm.store.changes.get()
            isLoaded = true
            realm.store.listeners.filter { it.results === this }.forEach { deliver(it) }
        }
    }

    /** Tells one listener of these results that they changed. */
    internal fun deliver(entry: ListenerEntry) {
        if (!isLoaded || realm.isClosed || entry !in realm.store.listeners) return
        @Suppress("UNCHECKED_CAST")
        (entry.listener as OrderedRealmCollectionChangeListener<RealmResults<E>>)
            .onChange(this, OrderedCollectionChangeSet())
    }
}
