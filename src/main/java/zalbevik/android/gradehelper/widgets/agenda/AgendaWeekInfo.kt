/*
 * Holds the agenda week widget's state as a serializable sealed type, stored as JSON through
 * AgendaWeekInfoStateDefinition. load builds it from WidgetData's non-archived events. refresh
 * writes one loaded state into every placed week widget, while the receiver's onUpdate writes only
 * into the widgets the host names. The actions either reload or toggle an event's done flag
 * through AgendaToggleAction.toggleEvent, which redraws both agenda widgets.
 */
package zalbevik.android.gradehelper.widgets.agenda

import android.appwidget.AppWidgetManager
import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.glance.appwidget.action.ActionCallback
import dates.toKey
import kotlinx.serialization.Serializable
import zalbevik.android.gradehelper.realm.Event
import zalbevik.android.gradehelper.widgets.JsonStateDefinition
import zalbevik.android.gradehelper.widgets.WidgetData
import zalbevik.android.gradehelper.widgets.refreshAsync
import zalbevik.android.gradehelper.widgets.updateStates
import zalbevik.android.gradehelper.widgets.updateAllStates
import java.time.DayOfWeek
import java.time.temporal.WeekFields
import settings.AppSettings
import zalbevik.android.gradehelper.utilities.MyApplication

/** What the agenda week widget shows: the events by day key, and the day weeks start on. */
@Serializable
sealed class AgendaWeekInfo {
    @Serializable
    data object Loading : AgendaWeekInfo()

    /**
     * Stored when reading or grouping the events throws, since load catches any Exception.
     */
    @Serializable
    data object Error : AgendaWeekInfo()

    @Serializable
    data class Loaded(val data: Data) : AgendaWeekInfo()

    /** events is keyed by LocalDate.toKey(); firstDay is the ISO number of the first weekday. */
    @Serializable
    data class Data(val events: Map<Long, List<Event>>, val firstDay: Int) {
        /**
         * DayOfWeek.of accepts only 1..7 and throws otherwise, so firstDay must hold the ISO value
         * that load writes.
         */
        val firstDayOfWeek: DayOfWeek get() = DayOfWeek.of(firstDay)
    }

    companion object {
        /**
         * Sorting before groupBy inserts the day keys in date order; events sharing a day keep
         * their order from WidgetData.events.
         */
        suspend fun load(context: Context): AgendaWeekInfo = try {
            val events = WidgetData.events(context).filter { !it.isArchived }
            // The week-start preference (as in the calendar): 1 Monday, 2 Sunday, else the locale's.
            val firstDay = when (AppSettings.getPreferences(context).getInt("calendar_start_of_week", 0)) {
                // A stored 1 gives MONDAY (value 1) and 2 gives SUNDAY (value 7); the default 0 or
                // any other number takes the locale's first weekday.
                1 -> DayOfWeek.MONDAY
                2 -> DayOfWeek.SUNDAY
                else -> WeekFields.of(MyApplication.getLocale(context)).firstDayOfWeek
            }
            Loaded(Data(events.sortedBy { it.date }.groupBy { it.date.toKey() }, firstDay.value))
        } catch (e: Exception) {
            Error
        }

        /** Reads the events again and redraws every agenda week widget. */
        suspend fun refresh(context: Context) {
            AgendaWeekWidget().updateAllStates(context, AgendaWeekWidgetReceiver::class.java, AgendaWeekInfoStateDefinition, load(context))
        }
    }
}

/**
 * The name prefixes each widget's DataStore file, keeping these states apart from the other
 * widgets'; before anything is written, a widget reads Loading.
 */
object AgendaWeekInfoStateDefinition : JsonStateDefinition<AgendaWeekInfo>("agenda_week_widget", AgendaWeekInfo.serializer(), AgendaWeekInfo.Loading)

/**
 * Rewrites every week widget, not only the one behind glanceId.
 */
class AgendaWeekInfoUpdateAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        AgendaWeekInfo.refresh(context)
    }
}

/**
 * Same full refresh as the update action: all week widgets are reloaded.
 */
class AgendaWeekInfoReloadOnceAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        AgendaWeekInfo.refresh(context)
    }
}

class AgendaWeekToggleAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        // A missing event id ends the action without changes; the toggle redraws both the agenda
        // and the week widgets.
        AgendaToggleAction.toggleEvent(context, parameters[key] ?: return)
    }

    companion object {
        /**
         * Same name as AgendaToggleAction.eventIdKey, so either key reads the same parameter.
         */
        val key = ActionParameters.Key<String>("event_id")
    }
}

/** Loads the widget's data whenever the host asks for an update (placing, resizing, periodic). */
class AgendaWeekWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = AgendaWeekWidget()

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        // refreshAsync keeps the broadcast alive while the events load; super.onUpdate runs first.
        refreshAsync { glanceAppWidget.updateStates(context, AgendaWeekInfoStateDefinition, AgendaWeekInfo.load(context), appWidgetIds) }
    }
}
