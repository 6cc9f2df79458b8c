// Stand-in for com.google.firebase.firestore.Query (see FirebaseFirestore.kt for why): the documents of
// one collection, or of every collection with one id (collectionGroup), that pass all filters,
// in path order, up to a limit.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    private val collectionPath: String?,
    private val collectionGroupId: String?,
    private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
    internal val limit: Long? = null
) {
    internal fun matches(path: String, data: Map<String, Any?>): Boolean {
        val parent = path.substringBeforeLast('/')
        val inCollection = if (collectionPath != null) parent == collectionPath
        else parent.substringAfterLast('/') == collectionGroupId
        return inCollection && filters.all { it(data) }
    }

    private fun where(filter: (Map<String, Any?>) -> Boolean) =
        Query(firestore, collectionPath, collectionGroupId, filters + filter, limit)

    fun whereEqualTo(field: String, value: Any?): Query = whereEqualTo(FieldPath.fromDotted(field), value)

    private fun whereEqualTo(field: FieldPath, value: Any?): Query {
        val expected = firestoreValue(value)
        return where { data -> sameValue(valueAt(data, field.segments), expected) }
    }

    fun whereIn(field: String, values: List<Any?>): Query = whereIn(FieldPath.fromDotted(field), values)

    fun whereIn(fieldPath: FieldPath, values: List<Any?>): Query {
        val expected = values.map(::firestoreValue)
        return where { data ->
            val value = valueAt(data, fieldPath.segments)
            expected.any { sameValue(value, it) }
        }
    }

    fun limit(limit: Long): Query = Query(firestore, collectionPath, collectionGroupId, filters, limit)

    fun get(): Task<QuerySnapshot> = get(Source.DEFAULT)

    /** Every source reads the in-memory store, which is the cache and the server at once here. */
    fun get(source: Source): Task<QuerySnapshot> {
        val documents = firestore.find(this)
        return Tasks.forResult(QuerySnapshot(documents, documents.map { DocumentChange(DocumentChange.Type.ADDED, it) }))
    }

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        firestore.listen(this, listener)
}
