/*
 * Builds the per-day lesson lists the timetable widgets show from the local Realm store, and
 * redraws those widgets. observeChanges hooks the lesson, timetable and holiday DAOs' LiveData so
 * each emission calls refresh. refresh launches a coroutine on a shared background scope that
 * reloads the day and upcoming-class widgets. lessonsByDate borrows the RealmManager's open Realm
 * when there is one; otherwise it opens the default instance and closes it itself.
 */
package zalbevik.android.gradehelper.widgets

import io.realm.Realm
import android.content.Context
import androidx.lifecycle.LiveData
import app.livedata.WeekStart
import app.planner.storage.RealmManager
import app.timetable.LessonWithOccurrenceIdAndDate
import app.timetable.TimetableUtils
import dao2.HolidayDao
import dao2.LessonDao
import dao2.TimetableDao
import entity.LessonOccurrenceRealm
import entity.LessonRealm
import model.RealmHoliday
import model.RealmTimetable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import settings.AppSettings
import zalbevik.android.gradehelper.widgets.day.TimetableDayInfo
import zalbevik.android.gradehelper.widgets.upcoming.TimetableUpcomingClassInfo
import java.time.LocalDate

/** The lessons the timetable widgets show, read from the local store like WidgetData's events. */
object TimetableWidgetData {
    private val realmManager get() = RealmManager.getInstance()
    private val scope = CoroutineScope(Dispatchers.Default)

    /** The selected timetable's lessons on each of the days, in order of their start. */
    fun lessonsByDate(context: Context, days: List<LocalDate>): Map<LocalDate, List<LessonWithOccurrenceIdAndDate>> {
        val timetableId = AppSettings.getPreferences(context).getString("selected_timetable_id", "") ?: ""
        // Read outside a transaction: a transaction's commit would tell the observers of
        // observeChanges again, and they would read again.
        val currentRealm = realmManager.currentRealm
        // Only a Realm opened here is closed in the finally block; a borrowed current Realm stays
        // open for its owner.
        val realm = currentRealm ?: Realm.getDefaultInstance()
        try {
            val timetables = realm.where(RealmTimetable::class.java).findAll().map { it.toTimetable() }
            // An empty or unknown stored id falls back to the first timetable; with no timetables
            // at all, every requested day maps to an empty list.
            val timetable = timetables.firstOrNull { it.id == timetableId } ?: timetables.firstOrNull()
                ?: return days.associateWith { emptyList() }
            // Occurrences are read once and grouped by lesson id, then attached to each lesson of
            // the chosen timetable; a lesson with none gets an empty list.
            val occurrences = realm.where(LessonOccurrenceRealm::class.java).findAll().map { it.toModel() }.groupBy { it.lessonId }
            val lessons = realm.where(LessonRealm::class.java).findAll().map { it.toLesson() }
                .filter { it.timetable?.id == timetable.id }
                .onEach { it.occurrences = occurrences[it.id].orEmpty() }
            // Only holidays of the timetable's planner count; a holiday and a timetable that both
            // have a null planner also match.
            val holidays = realm.where(RealmHoliday::class.java).findAll().map { it.toHoliday() }
                .filter { it.planner?.id == timetable.planner?.id }
            val startOfWeek: WeekStart = TimetableUtils.getStartOfWeek(context)
            // Every requested day gets an entry, even an empty one, with its lessons ordered by
            // start minutes.
            return days.associateWith { day ->
                TimetableUtils.getLessonsForDate(lessons, day, timetable, holidays, startOfWeek)
                    .sortedWith(compareBy<LessonWithOccurrenceIdAndDate> { it.startMinutes })
            }
        } finally {
            if (currentRealm == null) realm.close()
        }
    }

    /** Called once from the application's start: every change of lessons, timetables or holidays redraws the widgets. */
    fun observeChanges(context: Context) {
        val app = context.applicationContext
        val sources: List<LiveData<*>> = listOf(
            LessonDao(realmManager).observeAll(), TimetableDao(realmManager).observeAll(),
            HolidayDao(realmManager).observeAll()
        )
        // observeForever is bound to no lifecycle, so these observers live as long as the process;
        // the application context keeps them from holding an activity.
        sources.forEach { it.observeForever { refresh(app) } }
    }

    fun refresh(context: Context) {
        // Day widgets are rewritten before upcoming-class widgets, in one coroutine on
        // Dispatchers.Default.
        scope.launch {
            TimetableDayInfo.refresh(context)
            TimetableUpcomingClassInfo.refresh(context)
        }
    }
}
