/*
 * Holds one grade with its value, weight and links to planner, subject and term, plus a category
 * enum that converts stored integer codes into entries.
 */
package app.planner.storage

import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.realm.Term
import java.time.LocalDate
import java.time.LocalDateTime

data class Grade(
    var id: String,
    var planner: Planner?,
    var subject: Subject?,
    var term: Term?,
    val value: Double,
    val weight: Double,
    val category: GradeCategory?,
    val note: String?,
    val date: LocalDate,
    val createdOn: LocalDateTime?
) {

    enum class GradeCategory(val code: Int) {
        WRITTEN(1),
        ORAL(2),
        PRACTICAL(3);

        /**
         * This is computed on each read, and because the when names every entry, a new category
         * cannot compile until it has a label here.
         */
        val labelRes: Int get() = when (this) {
            WRITTEN -> R.string.label_written
            ORAL -> R.string.label_oral
            PRACTICAL -> R.string.label_practical
        }

        companion object {
            private val BY_CODE = entries.associateBy { it.code }

            /**
             * A code that no entry uses, such as 0 or 4, returns null.
             */
            fun fromCode(code: Int): GradeCategory? = BY_CODE[code]
        }
    }
}
