/*
 * Draws a Glance home-screen widget that shows an agenda of events grouped by date. The state
 * comes from AgendaInfoStateDefinition, and Content picks one of three layouts from it: a spinner,
 * an update-required layout, or the event list. In the list, today and tomorrow always come first
 * with their headers, followed by every other date in the map. Each event row is given an
 * AgendaToggleAction that carries the event's id. TopText draws the title bar with its reload and
 * add buttons, and both the empty and the filled layouts include it.
 */
package zalbevik.android.gradehelper.widgets.agenda

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import androidx.glance.ColorFilter
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.CircularProgressIndicator
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.lazy.LazyColumn
import androidx.glance.appwidget.lazy.items
import androidx.glance.appwidget.provideContent
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size

import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.utilities.FontUtils

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.todayIn

import kotlin.time.Clock
import kotlin.time.ExperimentalTime

import app.widgets.agenda.DateHeader
import app.widgets.agenda.EventView as EventItem
import app.widgets.agenda.UnavailableLayout as UpdateRequired
import app.widgets.agenda.openAddActivity as openAddEvent

import app.widgets.common.WidgetBox
import app.widgets.common.CustomFontText as WidgetText
import app.widgets.common.WidgetTheme
import app.widgets.common.stringResource
import app.widgets.common.widgetBackgroundModifier as widgetModifier

/**
 * Widget whose state type is AgendaInfo, read through currentState inside the composition.
 */
class AgendaWidget : GlanceAppWidget() {
    /**
     * Content's currentState<AgendaInfo>() reads what this definition stores, so the two must
     * agree on the AgendaInfo type.
     */
    override val stateDefinition = AgendaInfoStateDefinition

    /**
     * Single mode composes one layout regardless of the size the widget is placed at, so the
     * padding and sizes below are fixed dp values.
     */
    override val sizeMode: SizeMode = SizeMode.Single

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // provideContent keeps the composition running, so Content recomposes when the widget
        // state changes.
        provideContent {
            Content()
        }
    }

    @Composable
    private fun Content() {
        WidgetTheme {
            val currentInfo = currentState<AgendaInfo>()
            // Each AgendaInfo case maps to one layout: Loading shows a centred spinner,
            // NeedsUpdate shows the update layout, and Populated shows the agenda.
            when (currentInfo) {
                is AgendaInfo.Loading -> {
                    WidgetBox(contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
                is AgendaInfo.NeedsUpdate -> {
                    // The update layout receives an action that runs AgendaInfoUpdateAction; what
                    // triggers it is decided inside that layout.
                    UpdateRequired(actionRunCallback<AgendaInfoUpdateAction>())
                }
                is AgendaInfo.Populated -> {
                    Widget(currentInfo)
                }
            }
        }
    }

    @OptIn(ExperimentalTime::class)
    @Composable
    private fun Widget(info: AgendaInfo.Populated) {
        val context = LocalContext.current

        // Today is taken from the device's time zone at composition time, so a date key matches
        // only if it was built as a date in that same zone.
        val todayKey = Clock.System.todayIn(TimeZone.currentSystemDefault())
        // For example, if today is day D, then tomorrow is D+1, and a map keyed D, D+1 and D+5
        // leaves classesKeys as just [D+5].
        val tomorrow = todayKey.plus(1, DateTimeUnit.DAY)

        val map = info.agenda.eventsByDate

        // Days other than today and tomorrow, listed after them
        val classesKeys = map.keys.filterNot { it == todayKey || it == tomorrow }.toMutableList()
        // all() is also true for a map with no keys, so an empty map shows the empty layout rather
        // than two bare date headers.
        val isListEmpty = map.all { it.value.isEmpty() }

        Box(
            modifier = widgetModifier(0.dp, 0.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Box stacks its children in order, so the full-size EmptyState goes underneath, the
            // message sits at the bottom start, and TopText is drawn last, on top.
            if (isListEmpty) {
                EmptyState()
                Box(
                    modifier = GlanceModifier
                        .fillMaxSize()
                        .padding(horizontal = 16.dp)
                        .padding(bottom = 12.dp),
                    contentAlignment = Alignment.BottomStart
                ) {
                    // A single line reading the empty-events string, pinned to the bottom left by
                    // the enclosing box.
                    WidgetText(
                        text = stringResource(R.string.home_today_events_empty),
                        color = WidgetTheme.colors.onSurface,
                        fontSize = 14,
                        typeface = FontUtils.getBodyTypeface(context),
                        maxLines = 1
                    )
                }
                TopText()
            } else {
                // The Column puts the title bar above the list, and defaultWeight gives the list
                // whatever height is left.
                Column(GlanceModifier.fillMaxHeight()) {
                    TopText()

                    LazyColumn(modifier = GlanceModifier.defaultWeight()) {
                        item {
                            DateHeader(
                                date = todayKey,
                                modifier = GlanceModifier.padding(top = 8.dp)
                            )
                        }
                        // getOrDefault yields an empty list when today has no key, so today's
                        // header still appears, followed only by an 8dp spacer.
                        val events = map.getOrDefault(todayKey, listOf())
                        if (events.isEmpty()) {
                            item {
                                Spacer(GlanceModifier.height(8.dp))
                            }
                        } else {
                            // Every event row carries its own id under
                            // AgendaToggleAction.eventIdKey, so a tap toggles that specific event.
                            items(events) { event ->
                                EventItem(
                                    event,
                                    actionRunCallback<AgendaToggleAction>(
                                        actionParametersOf(AgendaToggleAction.eventIdKey to event.id)
                                    )
                                )
                            }
                        }
                        // The tomorrow header is always shown, with extra top padding to separate
                        // it from today's block.
                        item {
                            DateHeader(
                                date = tomorrow,
                                modifier = GlanceModifier.padding(top = 12.dp)
                            )
                        }
                        // Tomorrow is handled the same way as today: a missing key or an empty
                        // list gives the header plus an 8dp spacer.
                        val tomorrowEvents = map.getOrDefault(tomorrow, listOf())
                        if (tomorrowEvents.isEmpty()) {
                            item {
                                Spacer(GlanceModifier.height(8.dp))
                            }
                        } else {
                            items(tomorrowEvents) { event ->
                                EventItem(
                                    event,
                                    actionRunCallback<AgendaToggleAction>(
                                        actionParametersOf(AgendaToggleAction.eventIdKey to event.id)
                                    )
                                )
                            }
                        }

                        // Dates are emitted in the map's own key iteration order and are not
                        // sorted here, each as a header, its events and then an 8dp spacer.
                        classesKeys.forEach {
                            item {
                                DateHeader(
                                    date = it,
                                    modifier = GlanceModifier.padding(top = 16.dp)
                                )
                            }
                            // This reads the same map as map; because the keys come from it, the
                            // default applies only to an empty list, which leaves just the header
                            // and spacer.
                            items(info.agenda.eventsByDate.getOrDefault(it, listOf())) { event ->
                                EventItem(
                                    event,
                                    actionRunCallback<AgendaToggleAction>(
                                        actionParametersOf(AgendaToggleAction.eventIdKey to event.id)
                                    )
                                )
                            }
                            item {
                                Spacer(GlanceModifier.height(8.dp))
                            }
                        }
                    }
                }
            }
        }
    }

    @Composable
    private fun EmptyState() {
        // Fills the whole box with an empty Spacer, taking up the space without drawing anything.
        Box(
            modifier = GlanceModifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Spacer()
        }
    }

    @Composable
    private fun TopText(modifier: GlanceModifier = GlanceModifier) {
        val context = LocalContext.current
        // The title and the button row overlap inside one Box; the title's end padding keeps it
        // from running under the buttons.
        Box(
            modifier = modifier.fillMaxWidth()
        ) {
            Box(
                modifier = GlanceModifier
                    .padding(
                        start = 16.dp,
                        top = 12.dp,
                        // Room for the action buttons on the end
                        end = 72.dp + 16.dp
                    )
            ) {
                WidgetText(
                    text = stringResource(R.string.drawer_homework),
                    color = WidgetTheme.colors.onSurface,
                    fontSize = 15,
                    typeface = FontUtils.getTitleTypeface(context),
                    maxLines = 1
                )
            }

            // The caller's modifier is applied both here and to the outer Box, and
            // horizontalAlignment.End pushes the buttons to the right edge.
            Row(
                modifier = modifier.fillMaxWidth().padding(top = 4.dp, end = 8.dp),
                horizontalAlignment = Alignment.End
            ) {
                // The reload button runs AgendaInfoReloadOnceAction; its 4dp inner padding leaves
                // a 24dp icon inside a 32dp tap target.
                Image(
                    provider = ImageProvider(R.drawable.ic_reload),
                    contentDescription = null,
                    colorFilter = ColorFilter.tint(WidgetTheme.colors.onSurface),
                    modifier = GlanceModifier
                        .clickable(actionRunCallback<AgendaInfoReloadOnceAction>())
                        .size(32.dp)
                        .padding(4.dp)
                        .cornerRadius(16.dp)
                )
                // The add button uses a lambda click that opens the add-event screen from the
                // composition's context; its 2dp padding gives a 28dp icon.
                Image(
                    provider = ImageProvider(R.drawable.ic_plus_circle),
                    contentDescription = null,
                    colorFilter = ColorFilter.tint(WidgetTheme.colors.onSurface),
                    modifier = GlanceModifier
                        .clickable { openAddEvent(context) }
                        .size(32.dp)
                        .padding(2.dp)
                        .cornerRadius(16.dp)
                )
            }
        }
    }
}
