/*
 * Bundles the view options, per-date events and lessons, overdue events and the selected event
 * into one data-class value whose equality compares all five fields.
 */
package agenda

import zalbevik.android.gradehelper.realm.Event
import java.time.LocalDate
import app.timetable.LessonWithOccurrenceIdAndDate
import app.viewmodel.AgendaViewModel

data class CombinedAgendaListData(
    val viewOptions: AgendaViewModel.ViewOptions,
    val eventsByDate: Map<LocalDate, List<Event>>,
    val lessonsByDate: Map<LocalDate, List<LessonWithOccurrenceIdAndDate>>,
    val overdue: List<Event>,
    val selectedEvent: Event?,
)
