/*
 * Converts attendance records between the app's Attendance type, a flat Firestore field map and an
 * Android Parcel. In the Firestore round trip the planner is stored only as its id, so it has to
 * be supplied again by the caller on read. writeToParcel and CREATOR must write and read the
 * fields in the same order.
 */
package zalbevik.android.gradehelper.data.firestore.model

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.firestore.DocumentSnapshot
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.serialization.Serializable
import serializers.LocalDateTimeSerializer
import app.planner.storage.Attendance

@Serializable
data class FirestoreAttendance (
        private val id: String,
        val planner: FirestorePlanner?,
        private val category: Attendance.AttendanceCategory,
        @Serializable(with = LocalDateTimeSerializer::class)
        private val dateTime: LocalDateTime,
        private val excuse: Boolean,
        private val remarks: String?
): Parcelable {

    constructor(attendance: Attendance) : this(
            attendance.id,
            attendance.planner?.let { FirestorePlanner(it) },
            attendance.category,
            attendance.datetime,
            attendance.excused,
            attendance.remarks
    )

    override fun describeContents(): Int = 0

    fun toAttendance() = Attendance(
            id,
            planner?.toPlanner(),
            category,
            dateTime,
            excuse,
            remarks
    )

    /**
     * Leaves out plannerId when there is no planner or id, and leaves out remarks when it is null,
     * because the map's values are non-nullable Any; fromDocument reads a missing remarks field as
     * null.
     */
    fun toMap(): Map<String, Any> = buildMap<String, Any> {
        this@FirestoreAttendance.planner?.id?.let {
            put("plannerId", it)
        }
        put("category", category.code)
        // Keeps whole seconds only, so 10:15:30.5 is stored as 10:15:30; LocalDateTime.parse in
        // fromDocument reads this ISO form back.
        put("dateTime", DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
                .format(dateTime))
        put("excuse", excuse)
        remarks?.let {
            put("remarks", it)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FirestoreAttendance> = object : Parcelable.Creator<FirestoreAttendance> {
            // Reads in the order writeToParcel writes: id, a 0/1 planner flag followed by the
            // planner's own fields, category name, dateTime, excuse as 0/1, then nullable remarks.
            override fun createFromParcel(parcel: Parcel): FirestoreAttendance =
                    FirestoreAttendance(
                            parcel.readString()!!,
                            if (parcel.readInt() == 0) null else FirestorePlanner.CREATOR.createFromParcel(parcel),
                            Attendance.AttendanceCategory.valueOf(parcel.readString()!!),
                            parcel.readSerializable() as LocalDateTime,
                            parcel.readInt() != 0,
                            parcel.readString()
                    )

            override fun newArray(size: Int): Array<FirestoreAttendance?> = arrayOfNulls(size)
        }

        /**
         * Returns null when category is missing or has an unknown code, when dateTime is missing
         * or fails to parse, or when excuse is missing. The planner is not read from the document
         * and comes from the caller.
         */
        fun fromDocument(doc: DocumentSnapshot,
                         planner: FirestorePlanner? = null): FirestoreAttendance? {
            val code = doc.getLong("category")?.toInt() ?: return null
            val category = Attendance.AttendanceCategory.fromCode(code)
                    ?: return null
            val dateTime = doc.getString("dateTime")
                    ?.let {
                        try {
                            LocalDateTime.parse(it)
                        } catch (e: Exception) {
                            null
                        }
                    } ?: return null
            val excuse = doc.getBoolean("excuse") ?: return null
            return FirestoreAttendance(
                    doc.id,
                    planner,
                    category,
                    dateTime,
                    excuse,
                    doc.getString("remarks")
            )
        }
    }
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        // A leading 0 or 1 tells createFromParcel whether planner fields follow.
        if (planner == null)
            dest.writeInt(0)
        else {
            dest.writeInt(1)
            planner.writeToParcel(dest, flags)
        }
        // Writes the enum name rather than the code used in toMap, because createFromParcel
        // rebuilds the category with valueOf.
        dest.writeString(category.name)
        dest.writeSerializable(dateTime)
        dest.writeInt(if(excuse) 1 else 0)
        dest.writeString(remarks)
    }
}
