/*
 * Keeps the lessons, holidays, date and timetable as four LiveData inputs and exposes result,
 * which combines them into the lessons for the chosen date. Each setter writes value directly, so
 * it must be called on the main thread.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.livedata.LiveDataCombiner
import app.timetable.TimetableUtils
import zalbevik.android.gradehelper.realm.Holiday as TimetableHoliday
import zalbevik.android.gradehelper.realm.Lesson as TimetableLesson
import zalbevik.android.gradehelper.realm.Timetable
import java.time.LocalDate

class TimetableLessonsViewModel(application: Application) : AndroidViewModel(application) {

    private val lessons = MutableLiveData<List<TimetableLesson>?>()
    fun setLessons(lessons: List<TimetableLesson>) {
        this.lessons.value = lessons
    }

    private val holidays = MutableLiveData<List<TimetableHoliday>?>()
    fun setHolidays(holidays: List<TimetableHoliday>) {
        this.holidays.value = holidays
    }

    private val date = MutableLiveData<LocalDate?>()
    fun setDate(date: LocalDate) {
        this.date.value = date
    }

    private val timetable = MutableLiveData<Timetable?>()
    fun setTimetable(timetable: Timetable) {
        this.timetable.value = timetable
    }

    /**
     * The lambda receives the inputs in the order lessons, date, timetable, holidays, not the
     * order the fields are declared in.
     */
    val result = LiveDataCombiner.combineFour(
        lessons,
        date,
        timetable,
        holidays
    ) { t, d, st, sv,  ->
        (if (st != null && d != null && sv != null) {
            TimetableUtils.getLessonsForDate(
                t ?: emptyList(),
                d,
                st,
                sv,
                TimetableUtils.getStartOfWeek(getApplication<Application>())
            )
        } else
            null) ?: emptyList()

    }

}
