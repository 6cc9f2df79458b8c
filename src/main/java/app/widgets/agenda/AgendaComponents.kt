/*
 * Builds the Glance app-widget pieces of an agenda list: a row for each event, a header for each
 * date, a placeholder for an empty day, and two helpers that launch activities. EventView puts
 * EventCheckbox, the title and note text, EventContentBar and EventDivider into one row. Each text
 * width is worked out in pixels from LocalSize minus fixed paddings and passed to AppText as
 * maxWidth. Tapping a row or the placeholder calls openMainAgenda, while the checkbox runs the
 * caller's toggle action. DateHeader labels a LocalDate through formatDateHeader, which compares
 * the date with the system's current date.
 */
package app.widgets.agenda

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.glance.ColorFilter
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.Action
import androidx.glance.action.clickable
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.unit.ColorProvider
import zalbevik.android.gradehelper.MainActivity
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Event
import zalbevik.android.gradehelper.realm.Reminder
import zalbevik.android.gradehelper.realm.Exam
import zalbevik.android.gradehelper.realm.Homework
import zalbevik.android.gradehelper.utilities.FontUtils
import zalbevik.android.gradehelper.widgets.agenda.AgendaWidgetAddActivity
import dates.DateFormatters
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.toJavaLocalDate
import kotlinx.datetime.todayIn
import app.navigation.AppCategory
import util.ext.StringUtils.capitalizeFirst
import app.widgets.common.CustomFontText as AppText
import app.widgets.common.WidgetTheme as AppTheme
import app.widgets.common.stringResource as localizedString
import kotlin.math.roundToInt
import kotlin.time.Clock
import kotlin.time.ExperimentalTime

@Composable
fun EventView(event: Event, toggleOnClickAction: Action) {
    // The done flag drives both the checkbox state and the title strikethrough.
    val isDone = event.isDone
    val context = LocalContext.current
    val size = LocalSize.current
    val density = context.resources.displayMetrics.density
    // Text width is the widget width minus the 8dp start padding, the 40dp checkbox and the 16dp
    // end padding, converted to pixels. For a 300dp widget at density 2.0 that gives (300 - 64) *
    // 2 = 472 px.
    val textWidthPx = ((size.width - 8.dp - 40.dp - 16.dp).value * density).roundToInt()
    Column {
        // The whole row opens the main agenda, but the checkbox image inside it has its own
        // clickable that runs toggleOnClickAction instead.
        Row(
            modifier = GlanceModifier
                .fillMaxWidth()
                .padding(start = 8.dp, end = 16.dp)
                .clickable { openMainAgenda(context) },
            verticalAlignment = Alignment.Top,
        ) {
            EventCheckbox(
                event = event,
                isChecked = isDone,
                toggleOnClickAction = toggleOnClickAction,
            )
            Column {
                // Moves the title down from the top of the row, next to the 40dp checkbox whose
                // icon sits inside 8dp of padding.
                Spacer(modifier = GlanceModifier.height(11.dp))
                AppText(
                    text = event.title,
                    color = AppTheme.colors.onSurface,
                    fontSize = 15,
                    typeface = FontUtils.getBodyTypeface(context),
                    maxWidth = textWidthPx,
                    maxLines = 2,
                    strikethrough = isDone,
                )
                // Below Android 12 (API 31, S) these gaps are smaller. The same split is repeated
                // for every spacer in this column.
                Spacer(modifier = GlanceModifier.height(if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) 2.dp else 6.dp))
                // The note and the spacer after it appear only when the note is non-null and not
                // blank, so the ?: "" fallback below is never reached.
                if (!event.note.isNullOrBlank()) {
                    AppText(
                        text = event.note ?: "",
                        color = AppTheme.colors.onSurfaceVariant,
                        fontSize = 13,
                        typeface = FontUtils.getBodyTypeface(context),
                        maxWidth = textWidthPx,
                        maxLines = 2,
                    )
                    Spacer(modifier = GlanceModifier.height(if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) 2.dp else 6.dp))
                }
                EventContentBar(event = event, maxWidth = textWidthPx)
                Spacer(modifier = GlanceModifier.height(if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) 6.dp else 10.dp))
            }
        }
        Box(
            modifier = GlanceModifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
        ) {
            EventDivider()
        }
    }
}

@Composable
fun EventContentBar(event: Event, maxWidth: Int) {
    val context = LocalContext.current
    val density = context.resources.displayMetrics.density
    // Only Homework and Exam carry a subject. For any other event it is null and the subject part
    // of the bar is skipped.
    val subject = when (event) {
        is Homework -> event.subject
        is Exam -> event.subject
        else -> null
    }
    // Each part of the bar is shown on its own: the bell when reminders exist, the clip and count
    // when metadata is non-empty, and the dot and name when there is a subject.
    val showRemind = !event.remindAtList.isNullOrEmpty()
    val showAttachment = !event.metadata.isNullOrEmpty()
    val showSubject = subject != null
    // Width already taken by the items in front of the subject name
    var barMaxWidth = 0.dp
    Row(verticalAlignment = Alignment.Top) {
        if (showRemind) {
            Box(modifier = GlanceModifier.padding(top = 1.5.dp)) {
                Image(
                    provider = ImageProvider(R.drawable.ic_bell_outline),
                    contentDescription = null,
                    modifier = GlanceModifier.size(14.dp),
                    colorFilter = ColorFilter.tint(AppTheme.colors.primary),
                )
            }
            Spacer(modifier = GlanceModifier.width(6.dp))
            // Reserves 20dp: the 14dp bell plus the 6dp spacer.
            barMaxWidth += 20.dp
        }
        if (showAttachment) {
            Box(modifier = GlanceModifier.padding(top = 1.dp)) {
                Image(
                    provider = ImageProvider(R.drawable.ic_paperclip),
                    contentDescription = null,
                    modifier = GlanceModifier.size(14.dp),
                    colorFilter = ColorFilter.tint(AppTheme.colors.primary),
                )
            }
            // Shows the number of metadata entries. This branch runs only when that list is
            // non-empty, so the count is at least 1.
            AppText(
                text = "${event.metadata?.size ?: 0}",
                color = AppTheme.colors.primary,
                fontSize = 13,
                typeface = FontUtils.getBodyTypeface(context),
                maxLines = 1,
            )
            Spacer(modifier = GlanceModifier.width(8.dp))
            // Reserves 22dp: the 14dp clip plus the 8dp spacer.
            barMaxWidth += 22.dp
        }
        if (showSubject) {
            Box(modifier = GlanceModifier.padding(top = 2.5.dp)) {
                // The dot is tinted with the subject's color. The transparent fallback can't apply
                // because this branch requires a subject.
                Image(
                    provider = ImageProvider(R.drawable.ic_circle),
                    contentDescription = null,
                    modifier = GlanceModifier.size(12.dp),
                    colorFilter = ColorFilter.tint(
                        ColorProvider(if (subject != null) Color(subject.color) else Color.Transparent)
                    ),
                )
            }
            Spacer(modifier = GlanceModifier.width(4.dp))
            // Reserves 16dp: the 12dp dot plus the 4dp spacer.
            barMaxWidth += 16.dp

            // The subject name gets what is left of maxWidth after the reserved items. With all
            // three shown, 58dp at density 2.0 is 116 px, so 472 px leaves 356 px.
            // coerceAtLeast(1) keeps the width positive when the items take more room than there
            // is.
            AppText(
                text = subject?.name ?: "",
                color = AppTheme.colors.onSurfaceVariant,
                fontSize = 13,
                typeface = FontUtils.getBodyTypeface(context),
                maxWidth = (maxWidth - (barMaxWidth.value * density).roundToInt()).coerceAtLeast(1),
                maxLines = 1,
            )
        }
    }
}

@Composable
fun EventDivider() {
    val context = LocalContext.current
    // Draws a 1dp line in the theme's primary color at 10% alpha. getColor(context) turns the
    // ColorProvider into a Color so its alpha can be changed.
    Row(
        modifier = GlanceModifier
            .fillMaxWidth()
            .height(1.dp)
            .background(AppTheme.colors.primary.getColor(context).copy(alpha = 0.1f)),
    ) {}
}

@Composable
fun EventCheckbox(
    event: Event,
    isChecked: Boolean,
    toggleOnClickAction: Action
) {
    val context = LocalContext.current
    // A Homework or Exam without a subject falls back to the theme primary. The when has no else
    // branch, so it compiles only because these three types cover every Event.
    val color = when (event) {
        is Homework -> event.subject?.let { ColorProvider(Color(it.color)) } ?: AppTheme.colors.primary
        is Exam -> event.subject?.let { ColorProvider(Color(it.color)) } ?: AppTheme.colors.primary
        is Reminder -> ColorProvider(Color(event.color))
    }
    Box {
        // For unchecked events that aren't exams, a 20%-alpha disc of the same color is drawn
        // first. In the Box it therefore sits behind the outline icon drawn next.
        if (event !is Exam && !isChecked) Image(
            provider = ImageProvider(R.drawable.ic_circle_glance),
            contentDescription = null,
            modifier = GlanceModifier
                .size(40.dp)
                .padding(8.dp)
                .cornerRadius(20.dp),
            colorFilter = ColorFilter.tint(ColorProvider(color.getColor(context).copy(alpha = .2f))),
        )

        // Exams always show the marked radio icon whatever isChecked is. Every other event shows a
        // filled check when done and an empty circle when not. The click action sits on this image
        // for every event type, exams included.
        Image(
            provider = ImageProvider(
                when {
                    event is Exam -> R.drawable.ic_radiobox_marked
                    isChecked -> R.drawable.ic_circle_check_fill
                    else -> R.drawable.ic_circle_nocheck
                }
            ),
            contentDescription = null,
            modifier = GlanceModifier
                .size(40.dp)
                .padding(8.dp)
                .cornerRadius(20.dp)
                .clickable(toggleOnClickAction),
            colorFilter = ColorFilter.tint(color),
        )
    }
}

/**
 * Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK. CLEAR_TASK also
 * clears any task the activity already has before launching.
 */
fun openAddActivity(context: Context) {
    val intent = Intent(context, AgendaWidgetAddActivity::class.java)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    ContextCompat.startActivity(context, intent, null)
}

/**
 * Passes the agenda category key in the "k_override_identifier" extra. The flags are the same as
 * in openAddActivity, but here they are assigned rather than added.
 */
fun openMainAgenda(context: Context) {
    val intent = Intent(context, MainActivity::class.java)
    intent.putExtra("k_override_identifier", AppCategory.AGENDA.key)
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    ContextCompat.startActivity(context, intent, null)
}

@Composable
fun DateHeader(
    date: LocalDate,
    modifier: GlanceModifier = GlanceModifier
) {
    // The localized labels are read here in the composable and passed down, because
    // formatDateHeader is a plain function.
    val today = localizedString(R.string.label_today)
    val tomorrow = localizedString(R.string.label_tomorrow)
    val context = LocalContext.current
    val size = LocalSize.current
    val density = context.resources.displayMetrics.density
    val horizontalPadding = 16.dp
    // The header text may use the full width minus 16dp of padding on each side, in pixels.
    val textWidthPx = ((size.width - horizontalPadding * 2).value * density).roundToInt()

    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = horizontalPadding)
            .padding(bottom = 8.dp),
    ) {
        AppText(
            text = formatDateHeader(date, today, tomorrow),
            color = AppTheme.colors.primary,
            fontSize = 14,
            typeface = FontUtils.getTitleTypeface(context),
            maxWidth = textWidthPx,
            maxLines = 1
        )
    }
}

@OptIn(ExperimentalTime::class)
private fun formatDateHeader(
    date: LocalDate,
    today: String,
    tomorrow: String,
): String {
    // "Today" comes from the system clock in the device's default time zone, so the label for a
    // given date changes as the days pass.
    val today2 = Clock.System.todayIn(TimeZone.currentSystemDefault())
    val tomorrow2 = today2.plus(1, DateTimeUnit.DAY)
    val javaDate = date.toJavaLocalDate()
    val dayOfWeek = capitalizeFirst(DateFormatters.weekdayFormatter.format(javaDate))
    // The plain date format is used for dates in the current year and the format with a year for
    // all others. Each formatted string has its first letter capitalized.
    val month = if (today2.year == javaDate.year) {
        capitalizeFirst(DateFormatters.dateFormatter.format(javaDate))
    } else {
        capitalizeFirst(DateFormatters.yearDateFormatter.format(javaDate))
    }

    // Today's and tomorrow's dates swap the weekday for the localized label. Any other date, past
    // or future, shows its weekday before the formatted date.
    return when (date) {
        today2 -> "$today • $month"
        tomorrow2 -> "$tomorrow • $month"
        else -> "$dayOfWeek • $month"
    }
}

@Composable
fun DateEmptyView() {
    // The placeholder shown for a day with no events. Tapping its text opens the main agenda, like
    // an event row does.
    val context = LocalContext.current
    val size = LocalSize.current
    val density = context.resources.displayMetrics.density
    val horizontalPadding = 16.dp
    val textWidthPx = ((size.width - horizontalPadding * 2).value * density).roundToInt()
    Column {
        Column(
            modifier = GlanceModifier
                .fillMaxWidth()
                .padding(horizontal = horizontalPadding)
                .padding(top = 8.dp)
                .clickable { openMainAgenda(context) },
        ) {
            AppText(
                text = localizedString(R.string.home_today_events_empty),
                color = AppTheme.colors.onSurfaceVariant,
                fontSize = 15,
                typeface = FontUtils.getBodyTypeface(context),
                maxWidth = textWidthPx,
                maxLines = 1
            )
            // Leaves 12dp inside the clickable area before the divider.
            Spacer(modifier = GlanceModifier.height(12.dp))
        }

        // The divider sits outside the clickable column, so tapping it does nothing. It uses the
        // same 16dp inset as the text.
        Column(
            modifier = GlanceModifier
                .fillMaxWidth()
                .padding(horizontal = horizontalPadding),
        ) {
            EventDivider()
        }
    }
}
