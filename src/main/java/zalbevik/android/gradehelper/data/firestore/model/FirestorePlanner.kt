/*
 * Holds a planner's document fields and converts them to the map to write, to a Planner, and
 * through a Parcel. fromDocument reads a snapshot; writeToParcel and CREATOR pass the same four
 * values in the same order; data skips each null field.
 */
package zalbevik.android.gradehelper.data.firestore.model

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.serialization.Serializable
import serializers.LocalDateTimeSerializer
import zalbevik.android.gradehelper.realm.Planner
import java.time.LocalDateTime

/**
 * A planner document of syncedPlanners: its name, creation time and the members' roles, kept
 * under roles.<uid>.role.
 */
@Serializable
data class FirestorePlanner(
    val id: String,
    private val name: String?,
    @Serializable(with = LocalDateTimeSerializer::class) private val createdOn: LocalDateTime?,
    private val roles: Map<String, Map<String, String>>?
) : Parcelable {

    constructor(planner: Planner, roles: Map<String, Map<String, String>>? = null) :
        this(planner.id, planner.name, planner.createdOn, roles)

    /** The fields to write; roles are left out when not given, so an update keeps the members. */
    val data: Map<String, Any>
        get() = buildMap {
            name?.let { put("name", it) }
            createdOn?.let { put("createdOn", it.toString()) }
            roles?.let { put("roles", it) }
        }

    /**
     * The roles are not part of the Planner.
     */
    fun toPlanner() = Planner(id, name, createdOn)

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(name)
        // createdOn and roles go as serializable values; roles are copied into HashMaps so the
        // outer map and each inner one are serializable.
        dest.writeSerializable(createdOn)
        dest.writeSerializable(roles?.mapValuesTo(HashMap()) { HashMap(it.value) })
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FirestorePlanner> = object : Parcelable.Creator<FirestorePlanner> {
            @Suppress("UNCHECKED_CAST")
            override fun createFromParcel(parcel: Parcel): FirestorePlanner = FirestorePlanner(
                parcel.readString()!!,
                parcel.readString(),
                parcel.readSerializable() as LocalDateTime?,
                parcel.readSerializable() as Map<String, Map<String, String>>?
            )

            override fun newArray(size: Int): Array<FirestorePlanner?> = arrayOfNulls(size)
        }

        @Suppress("UNCHECKED_CAST")
        fun fromDocument(doc: DocumentSnapshot): FirestorePlanner? {
            // Null for a document that does not exist.
            doc.data ?: return null
            // An unparseable createdOn becomes null instead of failing the read.
            val createdOn = doc.getString("createdOn")?.let {
                try {
                    LocalDateTime.parse(it)
                } catch (e: Exception) {
                    null
                }
            }
            // A roles field that is not a map reads as null; the types inside it are not checked.
            return FirestorePlanner(
                doc.id,
                doc.getString("name"),
                createdOn,
                doc.get("roles") as? Map<String, Map<String, String>>
            )
        }
    }
}
