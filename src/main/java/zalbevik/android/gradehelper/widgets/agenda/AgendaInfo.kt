package zalbevik.android.gradehelper.widgets.agenda

import android.appwidget.AppWidgetManager
import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.glance.appwidget.action.ActionCallback
import kotlinx.datetime.LocalDate
import kotlinx.datetime.toKotlinLocalDate
import kotlinx.serialization.Serializable
import zalbevik.android.gradehelper.realm.Event
import zalbevik.android.gradehelper.widgets.JsonStateDefinition
import zalbevik.android.gradehelper.widgets.WidgetData
import zalbevik.android.gradehelper.widgets.refreshAsync
import zalbevik.android.gradehelper.widgets.updateStates
import zalbevik.android.gradehelper.widgets.updateAllStates

/** What the agenda widget shows: the events from today on, by day. */
@Serializable
sealed class AgendaInfo {
    @Serializable
    data object Loading : AgendaInfo()

    /** The events could not be read; the widget offers to try again. */
    @Serializable
    data object NeedsUpdate : AgendaInfo()

    @Serializable
    data class Populated(val agenda: Agenda) : AgendaInfo()

    /** Days in order, each with its events; archived events are left out. */
    @Serializable
    data class Agenda(val eventsByDate: Map<LocalDate, List<Event>>)

    companion object {
        suspend fun load(context: Context): AgendaInfo = try {
            val today = java.time.LocalDate.now()
            val events = WidgetData.events(context).filter { !it.date.isBefore(today) && !it.isArchived }
            Populated(Agenda(events.sortedBy { it.date }.groupBy { it.date.toKotlinLocalDate() }))
        } catch (e: Exception) {
            NeedsUpdate
        }

        /** Reads the events again and redraws every agenda widget. */
        suspend fun refresh(context: Context) {
            AgendaWidget().updateAllStates(context, AgendaWidgetReceiver::class.java, AgendaInfoStateDefinition, load(context))
        }
    }
}

object AgendaInfoStateDefinition : JsonStateDefinition<AgendaInfo>("agenda_widget", AgendaInfo.serializer(), AgendaInfo.Loading)

class AgendaInfoUpdateAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        AgendaInfo.refresh(context)
    }
}

class AgendaInfoReloadOnceAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        AgendaInfo.refresh(context)
    }
}

/** Marks the event of eventIdKey done, or not done again, and redraws the agenda widgets. */
class AgendaToggleAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        toggleEvent(context, parameters[eventIdKey] ?: return)
    }

    companion object {
        val eventIdKey = ActionParameters.Key<String>("event_id")

        suspend fun toggleEvent(context: Context, eventId: String) {
            val event = WidgetData.events(context).firstOrNull { it.id == eventId } ?: return
            WidgetData.setDone(event, !event.isDone)
            AgendaInfo.refresh(context)
            AgendaWeekInfo.refresh(context)
        }
    }
}

/** Loads the widget's data whenever the host asks for an update (placing, resizing, periodic). */
class AgendaWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = AgendaWidget()

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        refreshAsync { glanceAppWidget.updateStates(context, AgendaInfoStateDefinition, AgendaInfo.load(context), appWidgetIds) }
    }
}
