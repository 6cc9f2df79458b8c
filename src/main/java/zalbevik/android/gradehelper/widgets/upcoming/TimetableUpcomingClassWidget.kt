/*
 * A Glance home-screen widget that lists upcoming lessons from a stored state of type
 * TimetableUpcomingClassInfo. provideGlance hands composition to Content, which picks a layout
 * from that state: a spinner while loading, an unavailable layout whose action reruns
 * UpdateInfoAction, or the lesson layout on success. The success layout stacks a header with
 * reload and add icons, up to LIST_MAX_SIZE lessons and a footer counting lessons left against the
 * total. A tap on the background opens the timetable, while each icon carries its own click
 * action.
 */
package zalbevik.android.gradehelper.widgets.upcoming

import android.content.Context
import androidx.compose.runtime.Composable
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
import androidx.glance.appwidget.lazy.items
import androidx.glance.appwidget.provideContent
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.layout.size
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.utilities.FontUtils
import app.widgets.agenda.LessonView
import app.widgets.agenda.UnavailableLayout
import app.widgets.agenda.openCommitActivity
import app.widgets.agenda.openMainActivity as openTimetableClick
import app.widgets.common.WidgetBox as UpcomingLoadingLayout
import app.widgets.common.WidgetTheme as WidgetPalette
import app.widgets.common.CustomFontText as WidgetText
import app.widgets.common.WidgetTheme
import app.widgets.common.stringResource as glanceStringResource
import app.widgets.common.widgetBackgroundModifier

/**
 * Caps only how many lessons are drawn; the footer counts still come from the full total and done
 * values.
 */
private const val LIST_MAX_SIZE = 10

class TimetableUpcomingClassWidget : GlanceAppWidget() {

    /**
     * Single mode composes one layout at the widget's minimum size instead of one per reported
     * size.
     */
    override val sizeMode: SizeMode = SizeMode.Single

    /**
     * Sets the store that currentState reads, so the state read in Content must be of type
     * TimetableUpcomingClassInfo.
     */
    override val stateDefinition = TimetableUpcomingClassStateDefinition

    @Composable
    private fun Content() {
        WidgetTheme {
            val info = currentState<TimetableUpcomingClassInfo>()

            // Loading is matched by equality while Success and Unavailable are matched by type, so
            // Success can hand its data straight to Widget.
            when (info) {
                TimetableUpcomingClassInfo.Loading -> UpcomingLoadingLayout(contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                is TimetableUpcomingClassInfo.Success -> Widget(info)
                is TimetableUpcomingClassInfo.Unavailable -> UnavailableLayout(actionRunCallback<UpdateInfoAction>())
            }
        }
    }

    @Composable
    private fun Widget(info: TimetableUpcomingClassInfo.Success) {
        val context = LocalContext.current

        // Checked on the full lesson list, before any truncation to LIST_MAX_SIZE.
        val isEmpty = info.data.lessons.isEmpty()

        // Tapping anywhere outside the two icons opens the timetable. The icons' own click
        // handlers take taps on them.
        Box(
            modifier = widgetBackgroundModifier(0.dp, 0.dp)
                .clickable { openTimetableClick(context) },
            contentAlignment = Alignment.TopStart,
        ) {
            // Children of a Box are layered in order, so TopText comes last to sit above the
            // full-size empty box and the footer box rather than under them.
            if (isEmpty) {
                EmptyState()
                Box(
                    modifier = GlanceModifier
                        .fillMaxSize()
                        .padding(horizontal = 16.dp)
                        .padding(bottom = 12.dp),
                    contentAlignment = Alignment.BottomStart,
                ) {
                    BottomText(info)
                }

                TopText()
            } else {
                Column(modifier = GlanceModifier.fillMaxHeight()) {
                    TopText()

                    // defaultWeight gives the list whatever height the header and footer leave,
                    // which keeps the footer at the bottom edge.
                    LazyColumn(modifier = GlanceModifier.defaultWeight()) {
                        // With 14 lessons only the first 10 are listed; with 3 all 3 are.
                        items(info.data.lessons.take(LIST_MAX_SIZE)) { lesson ->
                            LessonView(GlanceModifier.padding(horizontal = 16.dp), lesson)
                        }
                    }

                    Box(
                        modifier = GlanceModifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp)
                            .padding(top = 4.dp, bottom = 12.dp),
                    ) {
                        BottomText(info)
                    }
                }
            }
        }
    }

    @Composable
    private fun BottomText(info: TimetableUpcomingClassInfo.Success) {
        val context = LocalContext.current
        // With total 6 and done 2 the format string receives 4 and 6; a total of zero or below
        // falls back to the none text, so no count is shown.
        val total = info.data.total
        val done = info.data.done

        WidgetText(
            text = if (total > 0) {
                LocalContext.current.getString(
                    R.string.widget_timetable_upcoming_class_format,
                    (total - done),
                    total,
                )
            } else {
                glanceStringResource(R.string.widget_timetable_upcoming_class_none)
            },
            color = WidgetPalette.colors.onSurface,
            fontSize = 14,
            typeface = FontUtils.getBodyTypeface(context),
        )
    }

    @Composable
    private fun EmptyState() {
        // Fills the widget with a centred box that has no children, so in the empty branch it only
        // takes up space behind the footer and header.
        Box(
            modifier = GlanceModifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
        }
    }

    /**
     * The modifier argument is applied to both the outer box and the icon row; the calls in Widget
     * leave it at its default.
     */
    @Composable
    private fun TopText(
        modifier: GlanceModifier = GlanceModifier,
    ) {
        val context = LocalContext.current

        Box(
            modifier = modifier.fillMaxWidth(),
        ) {
            // The end padding leaves room for the action icons on the right
            Box(
                modifier = GlanceModifier
                    .padding(start = 16.dp, top = 12.dp, end = 16.dp + 72.dp)
            ) {
                WidgetText(
                    text = glanceStringResource(R.string.widget_timetable_upcoming_class_header),
                    color = WidgetPalette.colors.onSurface,
                    fontSize = 15,
                    typeface = FontUtils.getTitleTypeface(context),
                    maxLines = 1,
                )
            }

            // This row overlays the header box in the same parent Box, with the icons pushed to
            // the end edge.
            Row(
                modifier = modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp, end = 8.dp),
                horizontalAlignment = Alignment.End,
            ) {
                // Runs UpdateInfoAction to refresh the stored state; the padding is applied after
                // the 32dp size, so the icon is drawn inside that 32dp area.
                Image(
                    provider = ImageProvider(R.drawable.ic_reload),
                    contentDescription = null,
                    modifier = GlanceModifier
                        .clickable(actionRunCallback<UpdateInfoAction>())
                        .size(32.dp)
                        .padding(4.dp)
                        .cornerRadius(16.dp),
                    colorFilter = ColorFilter.tint(WidgetPalette.colors.onSurface),
                )

                // Opens the commit screen, taking the tap instead of the background's timetable
                // click.
                Image(
                    provider = ImageProvider(R.drawable.ic_plus_circle),
                    contentDescription = null,
                    modifier = GlanceModifier
                        .clickable { openCommitActivity(context) }
                        .size(32.dp)
                        .padding(2.dp)
                        .cornerRadius(16.dp),
                    colorFilter = ColorFilter.tint(WidgetPalette.colors.onSurface),
                )
            }
        }
    }

    /**
     * provideContent keeps the composition running, so Content recomposes when the stored state
     * changes.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            Content()
        }
    }
}
