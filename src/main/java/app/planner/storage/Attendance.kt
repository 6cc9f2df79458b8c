/*
 * Holds one attendance record for a planner, with a category enum that turns stored integer codes
 * back into entries and their label strings.
 */
package app.planner.storage

import android.util.SparseArray
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Planner
import java.time.LocalDateTime

data class Attendance(
    var id: String,
    var planner: Planner?,
    val category: AttendanceCategory,
    val datetime: LocalDateTime,
    val excused: Boolean,
    val remarks: String?
) {
    enum class AttendanceCategory(val code: Int, val labelRes: Int) {
        ABSENT(1, R.string.label_absence),
        TARDY(2, R.string.label_delay),
        LEFT_EARLY(3, R.string.label_early_exit);

        companion object {
            private val BY_CODE = SparseArray<AttendanceCategory>().apply {
                entries.forEach { put(it.code, it) }
            }

            /**
             * An unknown code, such as 0 or 4, has no entry in the sparse array and yields null.
             */
            fun fromCode(code: Int): AttendanceCategory? = BY_CODE[code]
        }
    }
}
