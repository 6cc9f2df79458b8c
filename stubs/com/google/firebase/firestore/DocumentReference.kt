// Stand-in for com.google.firebase.firestore.DocumentReference (see FirebaseFirestore.kt for why):
// set (whole or merged), update of named fields (fails when the document doesn't exist) and delete.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, val path: String) {

    val id: String
        get() = path.substringAfterLast('/')

    val parent: CollectionReference
        get() = CollectionReference(firestore, path.substringBeforeLast('/'))

    fun collection(collectionPath: String): CollectionReference = CollectionReference(firestore, "$path/$collectionPath")

    /**
     * This Task is already complete when it returns, with success or with the write's error,
     * because the write goes straight into the in-memory store. The real client's write Task
     * completes later, once the server acknowledges it, although its local cache shows the change
     * at once.
     */
    fun set(data: Map<String, Any?>): Task<Void> = firestore.write(listOf(setWrite(data, null)))

    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void> = firestore.write(listOf(setWrite(data, options)))

    fun update(data: Map<String, Any?>): Task<Void> = firestore.write(listOf(updateWrite(data)))

    fun delete(): Task<Void> = firestore.write(listOf(deleteWrite()))

    internal fun setWrite(data: Map<String, Any?>, options: SetOptions?): Write {
        @Suppress("UNCHECKED_CAST")
        val value = firestoreValue(data) as Map<String, Any?>
        return Write { documents ->
            val old = documents[path]
            documents[path] = if (options?.merge == true && old != null) merged(old, value) else value
            null
        }
    }

    /** Keys are field paths: "a.b" sets b inside the map a. */
    internal fun updateWrite(data: Map<String, Any?>): Write = Write { documents ->
        val old = documents[path]
            ?: return@Write FirebaseFirestoreException(
                "NOT_FOUND: No document to update: $path", FirebaseFirestoreException.Code.NOT_FOUND
            )
        documents[path] = data.entries.fold(old) { doc, (field, value) ->
            withValue(doc, field.split('.'), firestoreValue(value))
        }
        null
    }

    internal fun deleteWrite(): Write = Write { documents -> documents.remove(path); null }

    override fun equals(other: Any?) = other is DocumentReference && other.path == path
    override fun hashCode() = path.hashCode()

    private companion object {
        /** [new]'s fields over [old]'s, maps merged field by field. */
        fun merged(old: Map<String, Any?>, new: Map<String, Any?>): Map<String, Any?> =
            LinkedHashMap(old).apply {
                new.forEach { (key, value) ->
                    val before = old[key]
                    @Suppress("UNCHECKED_CAST")
                    this[key] = if (before is Map<*, *> && value is Map<*, *>) {
                        merged(before as Map<String, Any?>, value as Map<String, Any?>)
                    } else value
                }
            }

        fun withValue(map: Map<String, Any?>, segments: List<String>, value: Any?): Map<String, Any?> =
            LinkedHashMap(map).apply {
                val key = segments.first()
                @Suppress("UNCHECKED_CAST")
                this[key] = if (segments.size == 1) value
                else withValue(map[key] as? Map<String, Any?> ?: emptyMap(), segments.drop(1), value)
            }
    }
}
