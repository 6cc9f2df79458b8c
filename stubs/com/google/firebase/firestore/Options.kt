// Stand-ins for com.google.firebase.firestore FieldPath, SetOptions, Source and
// FirebaseFirestoreException (see FirebaseFirestore.kt for why).
package com.google.firebase.firestore

import com.google.firebase.FirebaseException

/** A field path whose segments are taken as they are (a segment may hold dots). */
class FieldPath private constructor(internal val segments: List<String>) {
    companion object {
        @JvmStatic
        fun of(vararg fieldNames: String): FieldPath = FieldPath(fieldNames.toList())

        internal fun fromDotted(path: String): FieldPath = FieldPath(path.split('.'))
    }
}

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        @JvmStatic
        fun merge(): SetOptions = SetOptions(true)
    }
}

enum class Source { DEFAULT, CACHE }

class FirebaseFirestoreException(detailMessage: String, val code: Code) : FirebaseException(detailMessage) {
    enum class Code { NOT_FOUND }
}
