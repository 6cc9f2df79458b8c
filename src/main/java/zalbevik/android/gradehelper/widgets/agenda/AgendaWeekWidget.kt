/*
 * Renders a home-screen agenda widget with Glance that shows one week of days and the events of a
 * selected day. provideGlance hands content() to Glance, which holds two pieces of composition
 * state, a week offset and a selected date, and passes them down. renderContentState branches on
 * the AgendaWeekInfo read through stateDefinition into a spinner, an unavailable layout or the
 * loaded widget. In the loaded case widget() finds the first day of the shown week, and
 * widgetColumn stacks the top bar, the seven-day bar, a divider and either an empty view or the
 * selected day's events. Arrow and day clicks write the shared state and so redraw the widget,
 * while reload, retry and toggle clicks go through action callbacks and the add icon opens an
 * activity.
 */
package zalbevik.android.gradehelper.widgets.agenda

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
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
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.unit.ColorProvider
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Event
import zalbevik.android.gradehelper.utilities.FontUtils
import dates.DateFormatters
import dates.toKey
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import kotlin.math.max
import kotlin.math.min
import util.ext.StringUtils.cleanDate as format
import app.widgets.agenda.EventView
import app.widgets.agenda.UnavailableLayout
import app.widgets.agenda.openAddActivity as openAddAgendaWidget
import app.widgets.common.ProvideWidgetTheme as AgendaWeekContentHost
import app.widgets.agenda.DateEmptyView
import app.widgets.common.WidgetBox as WidgetContainer
import app.widgets.common.CustomFontText as WidgetText
import app.widgets.common.WidgetTheme
import app.widgets.common.widgetBackgroundModifier as widgetModifier

class AgendaWeekWidget : GlanceAppWidget() {
    /**
     * Single mode has Glance compose one layout at the widget's minimum size instead of one layout
     * per reported size.
     */
    override val sizeMode: SizeMode = SizeMode.Single

    /**
     * currentState<AgendaWeekInfo>() in renderContentState reads from this definition, so the
     * loading, loaded or error view follows whatever value it currently holds.
     */
    override val stateDefinition: AgendaWeekInfoStateDefinition = AgendaWeekInfoStateDefinition

    @Composable
    private fun content() {
        // Whole weeks ahead of the current week; it starts at 0 and the top bar's arrows keep it
        // within 0 to 51.
        val selectedWeek = remember { mutableIntStateOf(0) }
        // Starts at today and changes only when a day cell is tapped; switching weeks leaves it
        // unchanged, so the underline appears only while this date falls inside the displayed
        // week.
        val selectedDate = remember { mutableStateOf(LocalDate.now()) }

        AgendaWeekContentHost {
            renderContentState(selectedWeek = selectedWeek, selectedDate = selectedDate)
        }
    }

    @Composable
    private fun renderContentState(
        selectedWeek: MutableIntState,
        selectedDate: MutableState<LocalDate>,
    ) {
        when (val info = currentState<AgendaWeekInfo>()) {
            is AgendaWeekInfo.Loading -> {
                WidgetContainer(contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }

            is AgendaWeekInfo.Loaded -> {
                widget(info, selectedWeek, selectedDate)
            }

            is AgendaWeekInfo.Error -> {
                // The retry action passed here is AgendaWeekInfoUpdateAction, which differs from
                // the AgendaWeekInfoReloadOnceAction used by the top bar's reload icon.
                UnavailableLayout(actionRunCallback<AgendaWeekInfoUpdateAction>())
            }
        }
    }

    @Composable
    private fun emptyState() {
        Box(
            modifier = GlanceModifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // Shown when the selected day has no entry in the events map or an empty list.
            DateEmptyView()
        }
    }

    @Composable
    private fun topBar(
        modifier: GlanceModifier = GlanceModifier,
        date: LocalDate,
        selectedWeek: MutableIntState,
    ) {
        val context = LocalContext.current
        Box(modifier = modifier.fillMaxWidth()) {
            // The caller's modifier is applied both to this Box and to the icon Row inside
            // topBarContent, so the two layers overlap at the same width.
            topBarContent(modifier, date, context, selectedWeek)
        }
    }

    @Composable
    private fun topBarContent(
        modifier: GlanceModifier,
        date: LocalDate,
        context: Context,
        selectedWeek: MutableIntState,
    ) {
        // Leaves room at the end for the icon row drawn on top
        Box(modifier = GlanceModifier.padding(start = 16.dp, top = 12.dp, end = 16.dp + 72.dp)) {
            // The date passed in is the first day of the displayed week, so the title names that
            // day and not today or the selected day.
            val monthDayFormatter = DateFormatters.dateFormatter
            WidgetText(
                text = format(monthDayFormatter.format(date)),
                color = WidgetTheme.colors.primary,
                fontSize = 15,
                typeface = FontUtils.getTitleTypeface(context),
                maxLines = 1,
            )
        }

        Row(
            modifier = modifier.fillMaxWidth().padding(top = 4.dp, end = 8.dp),
            horizontalAlignment = Alignment.End,
        ) {
            // Previous week (only if we are not in the first week)
            if (selectedWeek.intValue > 0) {
                Image(
                    provider = ImageProvider(2131231010),
                    contentDescription = null,
                    modifier = GlanceModifier.clickable {
                        // The arrow is hidden at week 0, and max adds a floor of 0 in case the
                        // click runs with a stale value.
                        selectedWeek.intValue = max(selectedWeek.intValue - 1, 0)
                    }.size(32.dp).padding(4.dp).cornerRadius(16.dp),
                    colorFilter = ColorFilter.tint(WidgetTheme.colors.primary),
                )
            }
            // Next week
            Image(
                provider = ImageProvider(2131231012),
                contentDescription = null,
                modifier = GlanceModifier.clickable {
                    // Capping at 51 lets the user page at most 51 weeks past the current week.
                    selectedWeek.intValue = min(selectedWeek.intValue + 1, 51)
                }.size(32.dp).padding(4.dp).cornerRadius(16.dp),
                colorFilter = ColorFilter.tint(WidgetTheme.colors.primary),
            )
            // Reload
            Image(
                provider = ImageProvider(R.drawable.ic_reload),
                contentDescription = null,
                modifier = GlanceModifier.clickable(actionRunCallback<AgendaWeekInfoReloadOnceAction>())
                    .size(32.dp).padding(4.dp).cornerRadius(16.dp),
                colorFilter = ColorFilter.tint(WidgetTheme.colors.primary),
            )
            // Unlike reload, this click runs a lambda that opens the add screen with the
            // composition's context instead of going through an action callback.
            Image(
                provider = ImageProvider(R.drawable.ic_plus_circle),
                contentDescription = null,
                modifier = GlanceModifier.clickable {
                    openAddAgendaWidget(context)
                }.size(32.dp).padding(2.dp).cornerRadius(16.dp),
                colorFilter = ColorFilter.tint(WidgetTheme.colors.primary),
            )
        }
    }

    @Composable
    private fun weekBar(
        modifier: GlanceModifier = GlanceModifier,
        info: AgendaWeekInfo.Loaded,
        selectedDate: MutableState<LocalDate>,
        date: LocalDate,
    ) {
        // Read at every composition; each cell compares its own date with it to choose its
        // colours.
        val today = LocalDate.now()
        val context = LocalContext.current
        val events = info.data.events
        Row(modifier = modifier.fillMaxWidth()) {
            weekBarRow(date, selectedDate, today, context, events)
        }
    }

    @Composable
    private fun RowScope.weekBarRow(
        date: LocalDate,
        selectedDate: MutableState<LocalDate>,
        today: LocalDate,
        context: Context,
        events: Map<Long, List<Event>>,
    ) {
        // Seven consecutive days from the week's first day; defaultWeight gives every column an
        // equal share of the row width.
        for (i in 0..6) {
            val date = date.plusDays(i.toLong())
            Column(
                modifier = GlanceModifier.defaultWeight().clickable {
                    // Storing this cell's date causes a recomposition that moves the underline and
                    // swaps the event list below.
                    selectedDate.value = date
                },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                dayCell(date, today, context, events, selectedDate)
            }
        }
    }

    @Composable
    private fun dayCell(
        date: LocalDate,
        today: LocalDate,
        context: Context,
        events: Map<Long, List<Event>>,
        selectedDate: MutableState<LocalDate>,
    ) {
        val weekdayFormatter = DateFormatters.weekdayFormatter
        // Only today's weekday label uses the primary colour; every other label uses the muted
        // variant.
        WidgetText(
            text = format(weekdayFormatter.format(date)),
            color = if (date == today) WidgetTheme.colors.primary else WidgetTheme.colors.onSurfaceVariant,
            fontSize = 10,
            typeface = FontUtils.getTitleTypeface(context),
            maxLines = 1,
        )

        WidgetText(
            text = format(DateFormatters.dayOfMonthFormatter.format(date)),
            color = when {
                // Day numbers have three tones: today in primary, past days muted, and future days
                // in the normal surface colour.
                date == today -> WidgetTheme.colors.primary
                date.isBefore(today) -> WidgetTheme.colors.onSurfaceVariant
                else -> WidgetTheme.colors.onSurface
            },
            fontSize = 15,
            typeface = FontUtils.getBodyTypeface(context),
            maxLines = 1,
        )

        Spacer(modifier = GlanceModifier.height(1.dp))

        // Dot marking days that have events
        if (!events[date.toKey()].isNullOrEmpty()) {
            // The lookup uses the same toKey() key as widget() and itemList(), so the dot and the
            // event list agree on which days have events.
            Image(
                provider = ImageProvider(R.drawable.ic_circle),
                contentDescription = null,
                modifier = GlanceModifier.size(4.dp),
                colorFilter = ColorFilter.tint(WidgetTheme.colors.primary),
            )
        } else {
            // A 4 dp spacer matches the dot's size, so every cell keeps the same height and the
            // underlines line up across the row.
            Spacer(modifier = GlanceModifier.height(4.dp))
        }

        Spacer(modifier = GlanceModifier.height(1.dp))

        // Underline for the selected day
        Row(
            modifier = GlanceModifier.fillMaxWidth().height(2.dp).background(
                if (date == selectedDate.value) WidgetTheme.colors.primary else ColorProvider(Color.Transparent),
            ),
        ) {}
    }

    @Composable
    private fun widget(
        info: AgendaWeekInfo.Loaded,
        selectedWeek: MutableIntState,
        selectedDate: MutableState<LocalDate>,
    ) {
        val context = LocalContext.current

        // Events for the selected day
        val events = info.data.events
        // This list is used only for the emptiness check; itemList looks up the selected day
        // again.
        val list = events[selectedDate.value.toKey()]
        val eventListIsEmpty = list.isNullOrEmpty()

        // Adds the offset in weeks to today, then steps back to the configured first day of that
        // week. For example, if today is a Wednesday, firstDayOfWeek is MONDAY and the offset is
        // 2, it moves 14 days ahead to a Wednesday and then back 2 days to that week's Monday.
        val date = LocalDate.now().plusWeeks(selectedWeek.intValue.toLong())
            .with(TemporalAdjusters.previousOrSame(info.data.firstDayOfWeek))

        // Zero padding on both arguments lets the divider and the week bar run to the widget's
        // edges.
        Column(modifier = widgetModifier(0.dp, 0.dp)) {
            widgetColumn(
                date, selectedWeek, selectedDate, info, context, eventListIsEmpty, events
            )
        }
    }

    @Composable
    private fun widgetColumn(
        date: LocalDate,
        selectedWeek: MutableIntState,
        selectedDate: MutableState<LocalDate>,
        info: AgendaWeekInfo.Loaded,
        context: Context,
        eventListIsEmpty: Boolean,
        events: Map<Long, List<Event>>,
    ) {
        // Top bar
        topBar(date = date, selectedWeek = selectedWeek)

        Spacer(modifier = GlanceModifier.height(2.dp))

        // Week bar
        weekBar(
            info = info,
            selectedDate = selectedDate,
            date = date
        )

        // Divider
        Row(
            modifier = GlanceModifier.fillMaxWidth().height(1.dp)
                .background(WidgetTheme.colors.outline.getColor(context).copy(alpha = 0.1f)),
        ) {}

        Spacer(modifier = GlanceModifier.height(2.dp))

        // An empty or missing list for the selected day shows the empty view in place of the
        // LazyColumn.
        if (eventListIsEmpty) {
            emptyState()
        } else {
            // Agenda items
            itemList(events, selectedDate)
        }
    }

    @Composable
    private fun itemList(
        events: Map<Long, List<Event>>,
        selectedDate: MutableState<LocalDate>,
    ) {
        LazyColumn {
            // widgetColumn calls this only when the list is non-empty, so the empty default
            // matters only if the function is called from elsewhere.
            val eventList = events.getOrDefault(
                selectedDate.value.toKey(),
                emptyList(),
            )
            // Each row's toggle callback carries event.id under AgendaWeekToggleAction.key, which
            // is how the action identifies the tapped event.
            items(eventList) { event ->
                EventView(
                    event,
                    actionRunCallback<AgendaWeekToggleAction>(
                        actionParametersOf(AgendaWeekToggleAction.key to event.id)
                    ),
                )
            }
        }
    }

    override suspend fun provideGlance(
        context: Context,
        id: GlanceId,
    ) {
        // provideContent starts the composition in which the remembered week and date state live.
        provideContent {
            content()
        }
    }
}
