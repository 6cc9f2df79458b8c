// Stand-in for com.google.firebase.firestore.WriteBatch (see FirebaseFirestore.kt for why): writes
// applied together on commit, in the order they were added.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

class WriteBatch internal constructor(private val firestore: FirebaseFirestore) {

    fun interface Function {
        fun apply(batch: WriteBatch)
    }

    private val writes = mutableListOf<Write>()

    fun set(documentRef: DocumentReference, data: Map<String, Any?>): WriteBatch =
        apply { writes += documentRef.setWrite(data, null) }

    fun set(documentRef: DocumentReference, data: Map<String, Any?>, options: SetOptions): WriteBatch =
        apply { writes += documentRef.setWrite(data, options) }

    fun update(documentRef: DocumentReference, data: Map<String, Any?>): WriteBatch =
        apply { writes += documentRef.updateWrite(data) }

    fun delete(documentRef: DocumentReference): WriteBatch = apply { writes += documentRef.deleteWrite() }

    /**
     * Unlike the real batch, nothing here stops later writes or a second commit, and the Task
     * comes back already complete.
     */
    fun commit(): Task<Void> = firestore.write(writes.toList())
}
