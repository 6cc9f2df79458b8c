/*
 * Holds the timetable day widget's state. load asks TimetableWidgetData for the lessons of each
 * day from 31 before today to 31 after, and re-keys them by kotlinx LocalDate so the map
 * serializes into the JSON state. refresh rewrites every placed day widget, UpdateInfoAction
 * triggers it from a widget, and the receiver's onUpdate loads for just the widgets the host
 * names.
 */
package zalbevik.android.gradehelper.widgets.day

import android.appwidget.AppWidgetManager
import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.glance.appwidget.action.ActionCallback
import app.timetable.LessonWithOccurrenceIdAndDate
import kotlinx.datetime.LocalDate
import kotlinx.datetime.toKotlinLocalDate
import kotlinx.serialization.Serializable
import zalbevik.android.gradehelper.widgets.JsonStateDefinition
import zalbevik.android.gradehelper.widgets.TimetableWidgetData
import zalbevik.android.gradehelper.widgets.refreshAsync
import zalbevik.android.gradehelper.widgets.updateStates
import zalbevik.android.gradehelper.widgets.updateAllStates

/** What the timetable day widget shows: the lessons of each day the widget can step to (-31..31). */
@Serializable
sealed class TimetableDayInfo {
    /** The loading state. */
    @Serializable
    data object ItemPosition : TimetableDayInfo()

    @Serializable
    data object Unavailable : TimetableDayInfo()

    @Serializable
    data class Loaded(val map: Lessons) : TimetableDayInfo()

    @Serializable
    data class Lessons(val lessonsByDate: Map<LocalDate, List<LessonWithOccurrenceIdAndDate>>)

    companion object {
        suspend fun load(context: Context): TimetableDayInfo = try {
            val today = java.time.LocalDate.now()
            // The range is inclusive: 31 past days, today and 31 future days make 63 entries.
            val days = (-31L..31L).map { today.plusDays(it) }
            // mapKeys turns the java.time keys into kotlinx ones, which the serializable state
            // needs.
            Loaded(Lessons(TimetableWidgetData.lessonsByDate(context, days).mapKeys { it.key.toKotlinLocalDate() }))
        } catch (e: Exception) {
            // Any exception while reading the store becomes Unavailable instead of failing the
            // widget update.
            Unavailable
        }

        /** Reads the lessons again and redraws every timetable day widget. */
        suspend fun refresh(context: Context) {
            TimetableDayWidget().updateAllStates(context, TimetableDayWidgetReceiver::class.java, TimetableDayStateDefinition, load(context))
        }
    }
}

/**
 * The file name prefix keeps this widget's stored states apart from the agenda widgets' files.
 */
object TimetableDayStateDefinition : JsonStateDefinition<TimetableDayInfo>("timetable_day_widget", TimetableDayInfo.serializer(), TimetableDayInfo.ItemPosition)

class UpdateInfoAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        // Reloads all day widgets, not only the one that was tapped.
        TimetableDayInfo.refresh(context)
    }
}

/** Loads the widget's data whenever the host asks for an update (placing, resizing, periodic). */
class TimetableDayWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = TimetableDayWidget()

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        // refreshAsync holds the broadcast open until the lessons are loaded and written into the
        // named widgets.
        refreshAsync { glanceAppWidget.updateStates(context, TimetableDayStateDefinition, TimetableDayInfo.load(context), appWidgetIds) }
    }
}
