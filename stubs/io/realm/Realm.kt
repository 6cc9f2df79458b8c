// Stand-in for io.realm.Realm (Realm Java), which is served only as Android-device native code with
// bytecode enhancement and can't run here. An in-memory object store with only what the app calls:
// one store per configuration, living as long as the process; write transactions on a working copy
// (committed at the end, dropped on an exception); insert, insertOrUpdate and copyToRealmOrUpdate;
// where(); change listeners told after each commit on the looper they were added on.
// Objects are stored by reference (the inserted object becomes the managed one); an update copies
// the new object's fields into the managed object, so links to it stay valid.
package io.realm

import android.os.Handler
import android.os.Looper
import android.util.Log
import io.realm.exceptions.RealmPrimaryKeyConstraintException
import java.io.Closeable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock

class Realm private constructor(private val configuration: RealmConfiguration) : Closeable {

    fun interface Transaction {
        fun execute(realm: Realm)

        fun interface OnSuccess {
            fun onSuccess()
        }

        fun interface OnError {
            fun onError(error: Throwable)
        }
    }

    internal val store: Store = Store.of(configuration)
    private var working: Tables? = null

    var isClosed: Boolean = false
        private set

    fun getConfiguration(): RealmConfiguration = configuration

    override fun close() {
        if (isClosed) return
        if (working != null) cancelTransaction()
        isClosed = true
        store.listeners.removeAll { it.results.realm === this }
    }

    fun executeTransaction(transaction: Transaction) {
        checkOpen()
        check(working == null && !store.writeLock.isHeldByCurrentThread) {
            "The Realm is already in a write transaction"
        }
        store.writeLock.lock()
        working = store.committed.copy()
        store.writer = this
        try {
            transaction.execute(this)
        } catch (e: Throwable) {
            cancelTransaction()
            throw e
        }
        val changed = working!!
        store.writer = null
        working = null
        store.committed = changed
        store.changes.incrementAndGet()
        store.writeLock.unlock()
        store.notifyListeners()
    }

    /** Runs the transaction on the store's background thread with its own Realm instance. */
    fun executeTransactionAsync(transaction: Transaction) {
        executeTransactionAsync(transaction, {}, { e -> Log.e("Realm", "Async transaction failed", e) })
    }

    /** As above; once the commit is done (or has failed) the callback runs on the background thread. */
    fun executeTransactionAsync(transaction: Transaction, onSuccess: Transaction.OnSuccess, onError: Transaction.OnError) {
        checkOpen()
        asyncExecutor.execute {
            val realm = Realm(configuration)
            try {
                realm.executeTransaction(transaction)
            } catch (e: Throwable) {
                onError.onError(e)
                return@execute
            } finally {
                realm.close()
            }
            onSuccess.onSuccess()
        }
    }

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> {
        checkOpen()
        return RealmQuery(this, clazz)
    }

    fun insert(obj: RealmObject) {
        write().put(obj, update = false)
    }

    fun insert(objects: Collection<RealmObject>) {
        val tables = write()
        objects.forEach { tables.put(it, update = false) }
    }

    fun insertOrUpdate(obj: RealmObject) {
        write().put(obj, update = true)
    }

    fun insertOrUpdate(objects: Collection<RealmObject>) {
        val tables = write()
        objects.forEach { tables.put(it, update = true) }
    }

    fun <E : RealmObject> copyToRealmOrUpdate(obj: E): E {
        @Suppress("UNCHECKED_CAST")
        return write().put(obj, update = true) as E
    }

    /** The tables this instance sees: its own working copy inside a transaction, else the last commit. */
    internal fun tables(): Tables = working ?: store.committed

    internal fun remove(obj: RealmObject): Boolean = write().remove(obj)

    private fun write(): Tables {
        checkOpen()
        return working ?: throw IllegalStateException("Changing Realm data can only be done from inside a transaction.")
    }

    private fun checkOpen() {
        check(!isClosed) { "This Realm instance has already been closed." }
    }

    private fun cancelTransaction() {
        store.writer = null
        working = null
        store.writeLock.unlock()
    }

    companion object {
        /** The directory the stores' files lie in: the app's files, once init has named them. */
        @Volatile
        internal var directory: String = ""
        @Volatile
        private var defaultConfiguration = RealmConfiguration.Builder().build()
        private val asyncExecutor = Executors.newSingleThreadExecutor { r ->
            Thread(r, "realm-async").apply { isDaemon = true }
        }

        @JvmStatic
        fun init(context: android.content.Context) {
            directory = context.filesDir.absolutePath
            defaultConfiguration = RealmConfiguration.Builder().build()
        }

        @JvmStatic
        fun getDefaultInstance(): Realm = Realm(defaultConfiguration)

        @JvmStatic
        fun getDefaultConfiguration(): RealmConfiguration? = defaultConfiguration
    }
}

/** A change listener with the looper thread it is told on. */
internal class ListenerEntry(
    val results: RealmResults<*>,
    val listener: OrderedRealmCollectionChangeListener<*>,
    val handler: Handler
)

/** The data of one configuration, shared by all its Realm instances. */
internal class Store {
    @Volatile
    var committed = Tables(this)
    @Volatile
    var writer: Realm? = null
    val writeLock = ReentrantLock()
    /** Counts commits, so results know when to run their query again. */
    val changes = AtomicLong()
    val listeners = CopyOnWriteArrayList<ListenerEntry>()

    fun addListener(results: RealmResults<*>, listener: OrderedRealmCollectionChangeListener<*>) {
        val looper = Looper.myLooper() ?: Looper.getMainLooper()
        listeners.add(ListenerEntry(results, listener, Handler(looper)))
    }

    fun removeListener(results: RealmResults<*>, listener: OrderedRealmCollectionChangeListener<*>) {
        listeners.removeAll { it.results === results && it.listener === listener }
    }

    fun notifyListeners() {
        listeners.forEach { entry -> entry.handler.post { entry.results.deliver(entry) } }
    }

    /** The transaction of the calling thread, which a managed object is deleted through. */
    fun writerOfThisThread(): Realm? = writer?.takeIf { writeLock.isHeldByCurrentThread }

    companion object {
        private val stores = HashMap<String, Store>()

        fun of(configuration: RealmConfiguration): Store = synchronized(stores) {
            stores.getOrPut(configuration.path) { Store() }
        }
    }
}

/** One snapshot of a store: per class, the objects by primary key (or by identity without one). */
internal class Tables(private val store: Store) {
    private val byClass = HashMap<Class<*>, LinkedHashMap<Any, RealmObject>>()

    fun copy(): Tables = Tables(store).also { copy ->
        byClass.forEach { (clazz, rows) -> copy.byClass[clazz] = LinkedHashMap(rows) }
    }

    fun rows(clazz: Class<*>): Collection<RealmObject> = byClass[clazz]?.values ?: emptyList()

    /** Stores [obj] and the objects it links to; returns the managed object for its key. */
    fun put(obj: RealmObject, update: Boolean): RealmObject {
        val rows = byClass.getOrPut(obj.javaClass) { LinkedHashMap() }
        val key = RealmFields.primaryKey(obj) ?: Identity(obj)
        val existing = rows[key]
        if (existing === obj) return obj
        RealmFields.linkedObjects(obj) { linked -> put(linked, update) }
        if (existing != null) {
            if (!update) {
                throw RealmPrimaryKeyConstraintException(
                    "Primary key value already exists: $key in ${obj.javaClass.simpleName}"
                )
            }
            RealmFields.copyFields(obj, existing)
            return existing
        }
        rows[key] = obj
        obj.store = store
        return obj
    }

    fun remove(obj: RealmObject): Boolean {
        val rows = byClass[obj.javaClass] ?: return false
        val key = RealmFields.primaryKey(obj) ?: Identity(obj)
        if (rows[key] !== obj) return false
        rows.remove(key)
        return true
    }

    /** Key of an object whose class has no primary key. */
    private class Identity(val obj: Any) {
        override fun equals(other: Any?) = other is Identity && other.obj === obj
        override fun hashCode() = System.identityHashCode(obj)
    }
}
