package agenda

import zalbevik.android.gradehelper.realm.Event
import java.time.LocalDate
import app.viewmodel.AgendaViewModel

private data class CombinedAgendaListData(
    val viewOptions: AgendaViewModel.ViewOptions,
    val eventsByDate: Map<LocalDate, List<Event>>,
    val lessonsByDate: Map<LocalDate, List<LessonOccurrence>>,
    val overdue: List<Event>,
    val selectedEvent: Event?,
)
