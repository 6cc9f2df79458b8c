/*
 * Mirrors a Metadata entry, a type and a string value, for Firestore storage and Parcel transport.
 * toMap and fromMap form the Firestore round trip, while writeToParcel and CREATOR must keep the
 * same field order.
 */
package zalbevik.android.gradehelper.data.firestore.model

import android.os.Parcel
import android.os.Parcelable
import zalbevik.android.gradehelper.realm.Metadata
import kotlinx.serialization.Serializable

@Serializable
data class FirestoreEventField (
        private val type: Metadata.MetadataType,
        private val value: String
) : Parcelable {

    constructor(field: Metadata) : this(
            field.type,
            field.value
    )

    override fun describeContents(): Int = 0

    fun toField() = Metadata(
            type,
            value
    )

    /**
     * Stores the type by its key, whereas the parcel form uses the enum name.
     */
    fun toMap(): Map<String, Any> = buildMap<String, Any> {
        put("type", type.key)
        put("value", value)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FirestoreEventField> = object : Parcelable.Creator<FirestoreEventField> {
            override fun createFromParcel(parcel: Parcel): FirestoreEventField =
                    FirestoreEventField(
                            Metadata.MetadataType.valueOf(parcel.readString()!!),
                            parcel.readString()!!
                    )

            override fun newArray(size: Int): Array<FirestoreEventField?> = arrayOfNulls(size)
        }

        /**
         * Returns null when fromName resolves no type or when value is absent or not a String. A
         * missing or non-string type is passed on as an empty string.
         */
        fun fromMap(map: Map<String, *>): FirestoreEventField? {
            val key = map["type"] as? String
            val type = Metadata.MetadataType.fromName(key ?: "")
                    ?: return null
            val value = map["value"] as? String
                    ?: return null
            return FirestoreEventField(type, value)
        }
    }
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(type.name)
        dest.writeString(value)
    }
}
