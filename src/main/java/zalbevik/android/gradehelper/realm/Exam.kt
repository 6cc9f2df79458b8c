/*
 * Models a dated exam that can be serialized and stands in as an Event and an Item, and turns
 * itself into a multi-line text for display. The java.time fields carry explicit serializers. The
 * copy constructor gives the new instance its own copies of the lists. Category maps stored
 * integer codes back to enum values through a lookup table filled once, when its companion object
 * first loads.
 */
package zalbevik.android.gradehelper.realm

import android.content.Context
import android.util.SparseArray
import androidx.annotation.StringRes
import zalbevik.android.gradehelper.R
import kotlinx.serialization.Serializable
import model.Item
import serializers.LocalDateSerializer
import serializers.LocalDateTimeSerializer
import serializers.LocalTimeSerializer
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * kotlinx.serialization has no built-in support for java.time types, so each date or time field
 * names its own serializer.
 */
@Serializable
data class Exam(
        override val id: String,
        override var planner: Planner?,
        var subject: Subject?,
        override val title: String,
        @Serializable(with = LocalDateSerializer::class) override val date: LocalDate,
        @Serializable(with = LocalTimeSerializer::class) val startTime: LocalTime?,
        val duration: Int?,
        val category: Category?,
        override var isArchived: Boolean,
        override val note: String?,
        @Serializable(with = LocalDateTimeSerializer::class) override val createdOn: LocalDateTime?,
        override var metadata: List<Metadata>?,
        override val remindAtList: List<RemindAt>?,
        override val steps: List<Attachment>?
) : Event, Item {

    // Copies the lists so the new instance does not share them with the original
    constructor(exam: Exam) : this(
            id = exam.id,
            planner = exam.planner,
            subject = exam.subject,
            title = exam.title,
            date = exam.date,
            startTime = exam.startTime,
            duration = exam.duration,
            category = exam.category,
            isArchived = exam.isArchived,
            note = exam.note,
            createdOn = exam.createdOn,
            metadata = exam.metadata?.toMutableList(),
            remindAtList = exam.remindAtList?.toMutableList(),
            steps = exam.steps?.toMutableList()
    )

    // An exam counts as done once it is archived
    override val isDone: Boolean get() = isArchived

    /**
     * Output always starts with the exam label and date, then the title; category, subject name
     * and note each add a line only when present, and blank subject or note text is skipped. With
     * none of the three set, the result has exactly two lines.
     */
    override fun describe(context: Context): String {
        // SHORT style follows the device's default locale, so the date text changes with the
        // user's language settings.
        val dateFormatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)
        val dateText = dateFormatter.format(date)

        val description = StringBuilder()
        description.append("${context.resources.getString(R.string.label_exam_sing)} - $dateText")
        description.append("\n$title")
        // Smart cast works here because category is a read-only property of this class.
        if (category != null) {
            val typeString = context.getString(category.labelResId)
            description.append("\n$typeString")
        }
        subject?.name?.let {
            if (!it.isBlank()) {
                description.append("\n$it")
            }
        }
        note?.let {
            if (!it.isBlank()) {
                description.append("\n$it")
            }
        }

        return description.toString()
    }

    enum class Category(val code: Int, @param:StringRes val labelResId: Int) {
        WRITTEN(1, R.string.test_written_exam),
        ORAL(2, R.string.test_oral_exam),
        PRACTICAL(3, R.string.test_practical_exam);

        companion object {
            /**
             * Keyed by code, so fromCode needs no linear scan; codes 1 to 3 are unique, so no
             * entry overwrites another.
             */
            private val map = SparseArray<Category>()

            init {
                for (category in entries) {
                    map.put(category.code, category)
                }
            }

            /**
             * Returns null for any code without a category, such as 0 or 4.
             */
            fun fromCode(code: Int): Category? = map.get(code)
        }
    }
}
