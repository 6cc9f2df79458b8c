package agenda

import zalbevik.android.gradehelper.realm.Event
import java.time.LocalDate
import app.viewmodel.AgendaViewModel

private data class CombinedBoardPagerData(
    val viewOptions: AgendaViewModel.ViewOptions,
    val eventsByDate: Map<LocalDate, List<Event>>?,
    val lessonsByDate: Map<LocalDate, List<LessonOccurrence>>?,
    val overdue: List<Event>?,
    val today: LocalDate,
    val selectedEvent: Event?,
)
