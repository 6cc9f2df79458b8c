package zalbevik.android.gradehelper.realm

import android.content.Context
import kotlinx.serialization.Serializable
import serializers.LocalDateSerializer
import zalbevik.android.gradehelper.R
import java.time.LocalDate
import java.util.Locale

/**
 * A term of a planner. Its id is its number within the planner (1, 2, 3 ...), which also orders
 * the terms.
 */
@Serializable
data class Term(
    var id: Long,
    var planner: Planner?,
    var name: String?,
    @Serializable(with = LocalDateSerializer::class) var startDate: LocalDate?,
    @Serializable(with = LocalDateSerializer::class) var endDate: LocalDate?
) {

    constructor(term: Term) : this(term.id, term.planner, term.name, term.startDate, term.endDate)

    val termId: Long get() = id
    val index: Long get() = id
    val startOn: LocalDate? get() = startDate
    val endOn: LocalDate? get() = endDate

    fun setOrder(order: Long) {
        id = order
    }

    fun hasDates(): Boolean = startDate != null && endDate != null

    /** A term without both dates is valid; with both, it must not end before it starts. */
    fun timeValid(): Boolean {
        val start = startDate ?: return true
        val end = endDate ?: return true
        return !end.isBefore(start)
    }

    /** The given name, or "Term 2" style text built from the number when the name is blank. */
    fun getDisplayName(context: Context, locale: Locale): String =
        name?.takeIf { it.isNotBlank() } ?: String.format(locale, "%s %d", context.getString(R.string.label_term), id)

    fun displayName(context: Context, locale: Locale): String = getDisplayName(context, locale)

    fun toMap(): Map<String, Any> = buildMap {
        planner?.id?.let { put("plannerId", it) }
        name?.let { put("name", it) }
        startDate?.let { put("startOn", it.toString()) }
        endDate?.let { put("endOn", it.toString()) }
    }

    companion object {
        /** The first term whose dates include [date]; null when none does. */
        fun getCurrentTerm(terms: List<Term>, date: LocalDate): Term? = terms.firstOrNull {
            val start = it.startDate
            val end = it.endDate
            start != null && end != null && !date.isBefore(start) && !date.isAfter(end)
        }

        fun termForDate(terms: List<Term>, date: LocalDate): Term? = getCurrentTerm(terms, date)
    }
}
