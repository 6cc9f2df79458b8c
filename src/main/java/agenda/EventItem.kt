/*
 * Wraps an agenda event and copies out the fields the list shows, choosing each by event subtype;
 * a field a subtype lacks comes out null, so an Exam has no dateTime and a Reminder no
 * subjectName.
 */
package agenda

import zalbevik.android.gradehelper.realm.Event
import zalbevik.android.gradehelper.realm.Reminder
import zalbevik.android.gradehelper.realm.Exam
import zalbevik.android.gradehelper.realm.Homework
import java.time.LocalDateTime

open class EventItem(val event: Event, val isEnabled: Boolean, val isVisible: Boolean) :
    AgendaItem() {
    override val type = AgendaItem.AgendaItemType.ITEM

    val title: String = event.title
    val dateTime: LocalDateTime? = when (event) {
        is Homework -> event.dateTime
        is Reminder -> event.dateTime
        else -> null
    }
    val subjectName: String? = when (event) {
        is Homework -> event.subject?.name
        is Exam -> event.subject?.name
        else -> null
    }
    /**
     * There is no else branch, so this when must cover every Event subtype; adding a subtype stops
     * compilation here until it is handled.
     */
    val subjectColor: Int? = when (event) {
        is Homework -> event.subject?.color
        is Exam -> event.subject?.color
        is Reminder -> event.color
    }
}
