/*
 * Converts a teacher field between the app's TeacherField and the map form stored in Firestore,
 * keeping the type as its numeric id; the class is also serializable and parcelable.
 */
package zalbevik.android.gradehelper.data.firestore.model

import android.os.Parcelable
import zalbevik.android.gradehelper.realm.TeacherField
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

@Serializable
@Parcelize
data class FirestoreTeacherField(
    private val type: TeacherField.Type,
    private val value: String
) : Parcelable {

    constructor(field: TeacherField) : this(field.type, field.value)

    companion object {
        fun fromMap(map: Map<String, Any>): FirestoreTeacherField? {
            // Firestore returns whole numbers as Long, so the type is read as Long and narrowed to
            // Int; a missing or non-numeric type or a non-string value yields null.
            val type = map["type"] as? Long
                ?: return null
            val deserializedType = TeacherField.Type.fromId(type.toInt())
            val value = map["value"] as? String
                ?: return null

            return FirestoreTeacherField(deserializedType, value)
        }
    }

    fun toMap(): Map<String, Any> = buildMap {
        put("type", type.id)
        put("value", value)
    }

    fun toTeacherField() = TeacherField(type, value)
}
