// Stand-in for com.google.firebase.firestore.FirebaseFirestore (Cloud Firestore), which is not served
// here and needs a server. An in-memory document store for the process: documents by path, writes
// applied at once (as the real client applies them to its local cache), snapshot listeners told on
// the main thread after every change with the documents that changed. Values are stored the way
// Firestore stores them: whole numbers as Long, decimals as Double, maps and lists copied.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.TreeMap
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseFirestore private constructor() {

    /** Documents by path ("syncedPlanners/p1/grades/g1"), in path order as Firestore sorts by id. */
    private val documents = TreeMap<String, Map<String, Any?>>()
    private val listeners = CopyOnWriteArrayList<SnapshotListener>()
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    fun collectionGroup(collectionId: String): Query = Query(this, null, collectionId)

    fun batch(): WriteBatch = WriteBatch(this)

    fun runBatch(batchFunction: WriteBatch.Function): Task<Void> =
        batch().also { batchFunction.apply(it) }.commit()

    /** Applies the writes all together, or none when one fails; then tells the listeners. */
    internal fun write(writes: List<Write>): Task<Void> {
        synchronized(documents) {
            val changed = TreeMap(documents)
            for (write in writes) {
                val error = write.applyTo(changed)
                if (error != null) return Tasks.forException(error)
            }
            documents.clear()
            documents.putAll(changed)
            listeners.forEach { it.refresh() }
        }
        return Tasks.forResult(null)
    }

    internal fun find(query: Query): List<DocumentSnapshot> = synchronized(documents) {
        documents.entries
            .filter { (path, data) -> query.matches(path, data) }
            .let { matching -> query.limit?.let { matching.take(it.toInt()) } ?: matching }
            .map { (path, data) -> DocumentSnapshot(DocumentReference(this, path), data) }
    }

    internal fun listen(query: Query, listener: EventListener<QuerySnapshot>): ListenerRegistration {
        val entry = SnapshotListener(query, listener)
        synchronized(documents) {
            listeners += entry
            entry.refresh()
        }
        return ListenerRegistration { listeners.remove(entry); entry.removed = true }
    }

    /** One snapshot listener: the documents it was last told about, to find what changed. */
    private inner class SnapshotListener(val query: Query, val listener: EventListener<QuerySnapshot>) {
        @Volatile
        var removed = false
        private var last: Map<String, DocumentSnapshot>? = null

        fun refresh() {
            val now = find(query)
            val before = last
            val changes = mutableListOf<DocumentChange>()
            now.forEach { doc ->
                val old = before?.get(doc.reference.path)
                when {
                    old == null -> changes += DocumentChange(DocumentChange.Type.ADDED, doc)
                    old.data != doc.data -> changes += DocumentChange(DocumentChange.Type.MODIFIED, doc)
                }
            }
            val paths = now.mapTo(HashSet()) { it.reference.path }
            before?.values?.filter { it.reference.path !in paths }?.forEach {
                changes += DocumentChange(DocumentChange.Type.REMOVED, it)
            }
            if (before != null && changes.isEmpty()) return
            last = now.associateBy { it.reference.path }
            val snapshot = QuerySnapshot(now, changes)
            mainHandler.post { if (!removed) listener.onEvent(snapshot, null) }
        }
    }

    companion object {
        private val sharedInstance by lazy { FirebaseFirestore() }

        @JvmStatic
        fun getInstance(): FirebaseFirestore = sharedInstance
    }
}

/** One write of a batch: returns an error when it can't be applied. */
internal fun interface Write {
    fun applyTo(documents: MutableMap<String, Map<String, Any?>>): Exception?
}

/** Firestore's stored form of a value. */
internal fun firestoreValue(value: Any?): Any? = when (value) {
    is Int -> value.toLong()
    is Short -> value.toLong()
    is Byte -> value.toLong()
    is Float -> value.toDouble()
    is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to firestoreValue(v) }
    is Collection<*> -> value.map(::firestoreValue)
    is Array<*> -> value.map(::firestoreValue)
    else -> value
}

/** Equality as Firestore queries compare: numbers by value whatever their type. */
internal fun sameValue(a: Any?, b: Any?): Boolean = when {
    a is Number && b is Number ->
        if (a is Double || b is Double) a.toDouble() == b.toDouble() else a.toLong() == b.toLong()
    else -> a == b
}

/** The value at nested [segments] of [data], or [Missing]. */
internal fun valueAt(data: Map<String, Any?>, segments: List<String>): Any? {
    var current: Any? = data
    for (segment in segments) {
        val map = current as? Map<*, *> ?: return Missing
        if (!map.containsKey(segment)) return Missing
        current = map[segment]
    }
    return current
}

internal object Missing
