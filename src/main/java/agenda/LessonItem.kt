/*
 * Wraps one lesson occurrence as an agenda list row and resolves its text and color once, at
 * construction. Title and color prefer the lesson's subject, then the lesson's own fields, then an
 * empty string and gray. isSameItemAs matches rows by the occurrence key, while hasSameContent
 * compares every displayed field and flag, so a key match with differing content counts as the
 * same row changed.
 */
package agenda

import android.content.Context
import android.graphics.Color
import agenda.AgendaItem.AgendaItemType
import zalbevik.android.gradehelper.realm.Subject
import app.timetable.LessonWithOccurrenceIdAndDate

class LessonItem(
    ctx: Context,
    private val lesson: LessonWithOccurrenceIdAndDate,
    val enabled: Boolean,
    val dimmed: Boolean,
    val compact: Boolean
) : AgendaItem() {
    private val subject: Subject? = lesson.lesson.subject
    val title: String = subject?.name ?: lesson.lesson.title ?: ""
    val color: Int = subject?.color ?: lesson.lesson.color ?: Color.GRAY
    val subtitle: String = lesson.formatRange(ctx, hideMinutes = true)
    override val type: AgendaItemType = AgendaItemType.LESSON

    /**
     * Compares the resolved strings and color rather than the lesson itself, so a lesson edit that
     * leaves them unchanged counts as no change.
     */
    fun hasSameContent(item: LessonItem): Boolean {
        return title == item.title && color == item.color && subtitle == item.subtitle &&
            enabled == item.enabled && dimmed == item.dimmed && compact == item.compact
    }

    fun isSameItemAs(item: LessonItem): Boolean = lesson.key() == item.lesson.key()
}
