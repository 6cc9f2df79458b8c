/*
 * Renders a Glance home-screen widget that lists the lessons of one day and lets the user step
 * backward and forward through days. The widget state comes from TimetableDayStateDefinition and
 * can be a progress spinner, a lesson list, or an unavailable layout that can run
 * UpdateInfoAction. A single day offset is remembered inside the composition and shared by the
 * header text, the lesson lookup and both arrow buttons. Tapping an arrow changes that offset,
 * which recomposes the header and the list for the new day.
 */
package zalbevik.android.gradehelper.widgets.day

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.glance.ColorFilter
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.action.clickable
import androidx.glance.appwidget.CircularProgressIndicator
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.lazy.LazyColumn
import androidx.glance.appwidget.lazy.LazyListScope
import androidx.glance.appwidget.lazy.items
import androidx.glance.appwidget.provideContent
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.layout.size
import app.widgets.agenda.LessonView as lessonView
import app.widgets.agenda.UnavailableLayout as unavailableLayout
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.utilities.FontUtils
import java.time.LocalDate
import java.time.format.TextStyle
import kotlin.math.max
import kotlin.math.min
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.todayIn
import util.ext.DatePatterns
import util.ext.StringUtils
import app.widgets.common.ProvideWidgetTheme
import app.widgets.common.WidgetBox as WidgetSurface
import app.widgets.common.CustomFontText as WidgetText
import app.widgets.common.WidgetTheme
import widgetui.currentLocale
import app.widgets.common.stringResource
import app.widgets.common.widgetBackgroundModifier as widgetSurfaceModifier

class TimetableDayWidget : GlanceAppWidget() {

    /**
     * Single mode gives one layout, whatever size the widget has on the home screen.
     */
    override val sizeMode: SizeMode = SizeMode.Single
    /**
     * currentState in renderContentBody reads its TimetableDayInfo from this definition.
     */
    override val stateDefinition = TimetableDayStateDefinition

    override suspend fun provideGlance(
        context: Context, id: GlanceId
    ) {
        provideContent {
            renderContent()
        }
    }

    @Composable
    private fun renderContent() {
        // The offset lives only in this composition's remembered state, not in the widget state,
        // and it starts at today (0).
        val offset = remember { mutableIntStateOf(0) }
        ProvideWidgetTheme {
            renderContentBody(offset)
        }
    }

    @Composable
    private fun renderContentBody(offset: MutableIntState) {
        // The when covers the three TimetableDayInfo cases; the ItemPosition object shows a
        // centred progress indicator instead of content.
        when (val currentState = currentState<TimetableDayInfo>()) {
            TimetableDayInfo.ItemPosition -> WidgetSurface(contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            is TimetableDayInfo.Loaded -> renderWidget(currentState, offset)
            is TimetableDayInfo.Unavailable -> {
                // The layout receives a callback action, so triggering it runs UpdateInfoAction.
                unavailableLayout(actionRunCallback<UpdateInfoAction>())
            }
        }
    }

    @Composable
    private fun emptyState() {
        Box(
            modifier = GlanceModifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
        }
    }

    @OptIn(ExperimentalTime::class)
    @Composable
    private fun renderWidget(
        state: TimetableDayInfo.Loaded,
        offset: MutableIntState
    ) {
        // The context is passed down so that the no-classes message can load its typeface.
        val context = LocalContext.current
        // Lessons are keyed by the day that lies `offset` days away from today
        val date = Clock.System.todayIn(TimeZone.currentSystemDefault())
            .plus(offset.intValue, DateTimeUnit.DAY)
        // Every child is drawn inside this themed surface, anchored at the top start.
        Box(
            modifier = widgetSurfaceModifier(0.dp, 0.dp),
            contentAlignment = Alignment.TopStart
        ) {
            widgetLayout(
                info = state,
                date = date,
                offset = offset,
                context = context
            )
        }
    }

    @Composable
    private fun widgetLayout(
        info: TimetableDayInfo.Loaded,
        date: kotlinx.datetime.LocalDate,
        offset: MutableIntState,
        context: Context
    ) {
        // getOrDefault returns an empty list when the date has no entry, so a missing day and a
        // day with no lessons both take the empty branch.
        val dayLessons = info.map.lessonsByDate.getOrDefault(date, emptyList())
        if (dayLessons.isEmpty()) {
            // Inside the parent Box these children overlap: the top bar stays at the top, and the
            // message is pinned to the bottom start with 16dp side and 12dp bottom padding.
            emptyState()
            topBar(offset = offset)
            Box(
                modifier = GlanceModifier.fillMaxSize()
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 12.dp),
                contentAlignment = Alignment.BottomStart
            ) {
                noClassesMessage(context)
            }
        } else {
            // classColumn is a ColumnScope extension, so it needs this Column for defaultWeight to
            // work.
            Column(modifier = GlanceModifier.fillMaxHeight()) {
                classColumn(offset, info, date)
            }
        }
    }

    @Composable
    private fun noClassesMessage(context: Context) {
        WidgetText(
            text = stringResource(R.string.timetable_no_classes),
            color = WidgetTheme.colors.onSurface,
            fontSize = 14,
            typeface = FontUtils.getBodyTypeface(context),
            maxLines = 1
        )
    }

    @Composable
    private fun ColumnScope.classColumn(
        offset: MutableIntState,
        info: TimetableDayInfo.Loaded,
        date: kotlinx.datetime.LocalDate
    ) {
        topBar(offset = offset)
        // defaultWeight gives the list the height left below the top bar, so longer days scroll
        // there.
        LazyColumn(modifier = GlanceModifier.defaultWeight()) {
            LazyItems(info, date)
        }
    }

    /**
     * Builds the list items and is not composable itself; it repeats the same date lookup as
     * widgetLayout, so both see the same list.
     */
    private fun LazyListScope.LazyItems(
        info: TimetableDayInfo.Loaded,
        date: kotlinx.datetime.LocalDate
    ) {
        val dayLessons = info.map.lessonsByDate.getOrDefault(date, emptyList())
        items(dayLessons) { lesson ->
            lessonView(
                modifier = GlanceModifier.padding(horizontal = 16.dp),
                lessonWrapper = lesson
            )
        }
    }

    @Composable
    private fun topBar(
        modifier: GlanceModifier = GlanceModifier,
        offset: MutableIntState,
    ) {
        val locale = currentLocale()
        val context = LocalContext.current
        // The header date comes from java.time in the system default zone, just as the lesson date
        // in renderWidget does. For example, an offset of -1 matches yesterday, and an offset of 5
        // falls through to the month-day formatter.
        val targetDate = LocalDate.now().plusDays(offset.intValue.toLong())
        val dayOfWeek =
            StringUtils.trim(targetDate.dayOfWeek.getDisplayName(TextStyle.SHORT, locale))
        // The checks run in order, so offsets -1, 0 and 1 show relative labels and any other
        // offset shows a formatted date.
        val formattedDate: String = when {
            targetDate == LocalDate.now() -> stringResource(R.string.label_today)
            targetDate == LocalDate.now().minusDays(1) -> stringResource(R.string.label_yesterday)
            targetDate == LocalDate.now().plusDays(1) -> stringResource(R.string.label_tomorrow)
            else -> {
                StringUtils.trim(DatePatterns.getMonthDayFormatter(locale).format(targetDate))
            }
        }
        // The title box and the button row share this Box and are drawn on top of each other.
        Box(modifier = modifier.fillMaxWidth()) {
            topBarContent(modifier, dayOfWeek, formattedDate, context, offset)
        }
    }

    @Composable
    private fun topBarContent(
        modifier: GlanceModifier,
        dayOfWeek: String,
        formattedDate: String,
        context: Context,
        offset: MutableIntState
    ) {
        // The end padding leaves room for the navigation buttons
        Box(
            modifier = GlanceModifier.padding(start = 16.dp, top = 12.dp, end = 16.dp + 72.dp)
        ) {
            topBarTitle(dayOfWeek, formattedDate, context)
        }
        // Two 32dp buttons plus the 8dp end padding take 72dp, which matches the extra end padding
        // reserved for the title.
        Row(
            modifier = modifier.fillMaxWidth().padding(top = 4.dp).padding(end = 8.dp),
            horizontalAlignment = Alignment.End
        ) {
            dayNavigationRow(offset)
        }
    }

    @Composable
    private fun topBarTitle(
        dayOfWeek: String,
        formattedDate: String,
        context: Context
    ) {
        // The day name and date are joined with a spaced bullet, and maxLines 1 keeps long locale
        // names to one line.
        WidgetText(
            text = dayOfWeek + "  •  " + formattedDate,
            color = WidgetTheme.colors.onSurface,
            fontSize = 15,
            typeface = FontUtils.getTitleTypeface(context),
            maxLines = 1
        )
    }

    @Composable
    private fun dayNavigationRow(
        offset: MutableIntState
    ) {
        // Tapping this image calls previousDay. Each button is 32dp with a 16dp corner radius, so
        // it is drawn as a circle.
        Image(
            provider = ImageProvider(2131231010),
            contentDescription = null,
            colorFilter = ColorFilter.tint(WidgetTheme.colors.onSurface),
            modifier = GlanceModifier.clickable { previousDay(offset) }
                .size(32.dp)
                .padding(2.dp)
                .cornerRadius(16.dp)
        )
        // Tapping this image calls nextDay and moves one day forward.
        Image(
            provider = ImageProvider(2131231012),
            contentDescription = null,
            colorFilter = ColorFilter.tint(WidgetTheme.colors.onSurface),
            modifier = GlanceModifier.clickable { nextDay(offset) }
                .size(32.dp)
                .padding(2.dp)
                .cornerRadius(16.dp)
        )
    }

    // The day offset is limited to 31 days in either direction
    private fun previousDay(offset: MutableIntState) {
        // The lower bound holds the offset at -31. For example, -31 - 1 = -32, and max turns that
        // back into -31.
        offset.intValue = max(offset.intValue - 1, -31)
    }

    private fun nextDay(offset: MutableIntState) {
        // The upper bound works the same way: 30 becomes 31, and 31 stays 31.
        offset.intValue = min(offset.intValue + 1, +31)
    }
}
