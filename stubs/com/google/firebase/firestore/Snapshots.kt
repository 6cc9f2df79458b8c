// Stand-ins for com.google.firebase.firestore QuerySnapshot, DocumentSnapshot, DocumentChange,
// EventListener and ListenerRegistration (see FirebaseFirestore.kt for why): what a query or a
// snapshot listener hands back.
package com.google.firebase.firestore

class QuerySnapshot internal constructor(
    val documents: List<DocumentSnapshot>,
    val documentChanges: List<DocumentChange>
)

class DocumentSnapshot internal constructor(val reference: DocumentReference, val data: Map<String, Any?>?) {

    val id: String
        get() = reference.id

    /** The value at a field path ("a.b" reads b inside the map a); null when absent. */
    fun get(field: String): Any? = data?.let { valueAt(it, field.split('.')) }?.takeIf { it !== Missing }

    fun getString(field: String): String? = get(field) as String?

    fun getLong(field: String): Long? = (get(field) as Number?)?.toLong()

    fun getBoolean(field: String): Boolean? = get(field) as Boolean?
}

class DocumentChange internal constructor(val type: Type, val document: DocumentSnapshot) {
    enum class Type { ADDED, MODIFIED, REMOVED }
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}
