/*
 * Builds the upcoming-lessons snapshot shared by two home-screen widget types and writes it into
 * their Glance state. load reads today's and tomorrow's lessons and turns any failure into
 * Unavailable. refresh calls load once and writes the same result to every upcoming-class and
 * combo widget, while the receiver writes it only to the widget ids the host passed to onUpdate.
 * Both paths store the value under the one state definition, so both widget kinds read the same
 * JSON-backed state.
 */
package zalbevik.android.gradehelper.widgets.upcoming

import android.appwidget.AppWidgetManager
import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.glance.appwidget.action.ActionCallback
import app.timetable.LessonWithOccurrenceIdAndDate
import app.timetable.widget.TimetableComboWidget
import app.timetable.widget.TimetableComboWidgetReceiver
import kotlinx.serialization.Serializable
import zalbevik.android.gradehelper.widgets.JsonStateDefinition
import zalbevik.android.gradehelper.widgets.TimetableWidgetData
import zalbevik.android.gradehelper.widgets.refreshAsync
import zalbevik.android.gradehelper.widgets.updateStates
import zalbevik.android.gradehelper.widgets.updateAllStates
import java.time.LocalDateTime

/**
 * What the upcoming-class and combo widgets show: today's lessons that have not started yet, then
 * tomorrow's; total and done count today's lessons.
 */
@Serializable
sealed class TimetableUpcomingClassInfo {
    @Serializable
    data object Loading : TimetableUpcomingClassInfo()

    /**
     * The result of load whenever reading or filtering the lessons throws.
     */
    @Serializable
    data object Unavailable : TimetableUpcomingClassInfo()

    @Serializable
    data class Success(val data: Data) : TimetableUpcomingClassInfo()

    /**
     * done is total minus today's not-yet-started lessons, so lessons holds total minus done
     * entries from today, followed by all of tomorrow's.
     */
    @Serializable
    data class Data(val lessons: List<LessonWithOccurrenceIdAndDate>, val total: Int, val done: Int)

    companion object {
        suspend fun load(context: Context): TimetableUpcomingClassInfo = try {
            val now = LocalDateTime.now()
            val today = now.toLocalDate()
            // One lookup covers both days; a day with no entry in the map reads as an empty list
            // below.
            val byDate = TimetableWidgetData.lessonsByDate(context, listOf(today, today.plusDays(1)))
            // Minutes since midnight, compared with each lesson's startMinutes. At 10:30 this is
            // 630, so a lesson starting at 630 still counts as upcoming and one starting at 600
            // counts as done.
            val minute = (now.hour * 60 + now.minute).toLong()
            val todays = byDate[today].orEmpty()
            // A lesson without a start time counts as started.
            val upcoming = todays.filter { (it.startMinutes ?: Long.MIN_VALUE) >= minute }
            // With five lessons today, two of them not yet started, total is 5 and done is 3.
            Success(Data(upcoming + byDate[today.plusDays(1)].orEmpty(), todays.size, todays.size - upcoming.size))
        } catch (e: Exception) {
            Unavailable
        }

        /** Reads the lessons again and redraws every upcoming-class and combo widget. */
        suspend fun refresh(context: Context) {
            // Loaded once, so both widget kinds receive the same snapshot.
            val info = load(context)
            TimetableUpcomingClassWidget().updateAllStates(context, TimetableUpcomingClassWidgetReceiver::class.java, TimetableUpcomingClassStateDefinition, info)
            TimetableComboWidget().updateAllStates(context, TimetableComboWidgetReceiver::class.java, TimetableUpcomingClassStateDefinition, info)
        }
    }
}

/**
 * Used for both widget kinds, so the combo widget reads the same stored info as the upcoming-class
 * widget.
 */
object TimetableUpcomingClassStateDefinition : JsonStateDefinition<TimetableUpcomingClassInfo>(
    "timetable_upcoming_widget", TimetableUpcomingClassInfo.serializer(), TimetableUpcomingClassInfo.Loading
)

class UpdateInfoAction : ActionCallback {
    /**
     * The tapped widget and the parameters are ignored: every widget of both kinds is reloaded.
     */
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        TimetableUpcomingClassInfo.refresh(context)
    }
}

/** Loads the widget's data whenever the host asks for an update (placing, resizing, periodic). */
class TimetableUpcomingClassWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = TimetableUpcomingClassWidget()

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // The superclass runs first; only the ids in appWidgetIds then get the newly loaded state.
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        refreshAsync { glanceAppWidget.updateStates(context, TimetableUpcomingClassStateDefinition, TimetableUpcomingClassInfo.load(context), appWidgetIds) }
    }
}
