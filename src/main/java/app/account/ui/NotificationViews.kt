/*
 * Builds two Compose settings sections, one for class alerts and one for the task summary, as
 * extension functions on NotificationPreferenceFragment, so they can read its observable
 * properties and call its methods directly. Each section collects the fragment's values with
 * collectAsState, so any new value recomposes the rows that show it. Switch changes and row taps
 * only call back into fragment methods such as setTimetableEnabled or showDaysOfWeekDialog. Rows
 * are drawn as grouped cards whose ItemPosition picks the corner shape, and a sound and vibration
 * row is added only on API 26 and above. Because that row is optional, the position of the row
 * above it changes with the same flag so the group always ends on a Last or Single card.
 */
package app.account.ui

import android.content.Context
import android.os.Build

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import androidx.constraintlayout.compose.ChainStyle
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension

import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.utilities.MyApplication

import java.time.DayOfWeek
import java.time.LocalTime
import java.time.format.TextStyle

import app.reminders.ReminderFormatter

import app.settings.NotificationPreferenceFragment

import ui.card.CardPosition as ItemPosition
import ui.card.cardBackground as settingsItemBackground

import theme.rippleColor

// -----------------------------------------------------------------------------
// Sezione impostazioni per gli avvisi delle lezioni.
// -----------------------------------------------------------------------------

@Composable
fun NotificationPreferenceFragment.ClassAlertSection(modifier: Modifier) {
    // The switch below has no local state: it shows whatever timetableEnabled2 holds, and a tap
    // only calls setTimetableEnabled, so the toggle changes on screen only once that value comes
    // back through the flow.
    val alertEnabled by timetableEnabled2.collectAsState()
    // Already a String, so it goes straight into the summary Text without formatting here.
    val alertMinutes by formattedMaxMinutes2.collectAsState()
    // VERSION_CODES.O is API 26; this one flag decides both whether the sound row is drawn and
    // which ItemPosition the row above it gets.
    val soundSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    SectionTitle(modifier, stringResource(R.string.preference_notification_timetable_title))

    // Single gives a standalone card with all corners shaped, since the switch row is not grouped
    // with the rows below.
    Row(
        modifier = modifier
                .settingsItemBackground(ItemPosition.Single, Color(itemBackgroundColor()))
                .padding(horizontal = 16.dp)
    ) {
        Text(
                text = stringResource(R.string.preference_notification_timetable_title),
                modifier = Modifier.align(Alignment.CenterVertically),
                style = titleTextStyle()
        )
        // The weighted spacer takes all free width, pushing the switch to the end of the row
        // whatever the title's length.
        Spacer(Modifier.weight(1f))
        Switch(
                checked = alertEnabled,
                onCheckedChange = { checked -> setTimetableEnabled(checked) },
                modifier = Modifier
                        .align(Alignment.CenterVertically)
                        .padding(vertical = 8.dp)
        )
    }

    SectionDescription(modifier, stringResource(R.string.preference_notification_timetable_description))

    Spacer(Modifier.height(24.dp))
    // On API 26 and above this row is First and the sound row closes the group as Last; below API
    // 26 it is the only card, so it is Single. Each clickable remembers its own
    // MutableInteractionSource so the ripple state survives recomposition.
    Row(
        modifier = modifier
                .fillMaxWidth()
                .settingsItemBackground(
                        if (soundSupported) ItemPosition.First else ItemPosition.Single,
                        Color(itemBackgroundColor()))
                .clickable(
                        indication = ripple(color = rippleColor()),
                        interactionSource = remember { MutableInteractionSource() },
                        onClick = { showMaxMinutesDialog() }
                )
                .padding(horizontal = 16.dp)
    ) {
        Column(
            modifier = Modifier
                    .align(Alignment.CenterVertically)
                    .padding(vertical = 16.dp)
        ) {
            Text(
                    text = stringResource(R.string.settings_notifications_notify_upcoming_classes),
                    modifier = Modifier.align(Alignment.Start),
                    style = titleTextStyle()
            )
            Spacer(Modifier.height(4.dp))
            Text(
                    text = alertMinutes,
                    modifier = Modifier.align(Alignment.Start),
                    style = summaryTextStyle()
            )
        }
    }

    // Suono e vibrazione solo da API 26
    if (soundSupported) {
        // The 2dp gap separates cards inside one group, while the 24dp spacers separate groups.
        Spacer(Modifier.height(2.dp))
        // The minimum height of 56dp keeps this one-line row from shrinking below a standard list
        // item height.
        Row(
            modifier = modifier
                    .defaultMinSize(minHeight = 56.dp)
                    .settingsItemBackground(ItemPosition.Last, Color(itemBackgroundColor()))
                    .clickable(
                            indication = ripple(color = rippleColor()),
                            interactionSource = remember { MutableInteractionSource() },
                            onClick = { openTimetableChannelSettings() }
                    )
                    .padding(horizontal = 16.dp)
        ) {
            Text(
                    text = stringResource(R.string.settings_notifications_sound_vibration),
                    modifier = Modifier
                            .align(Alignment.CenterVertically)
                            .padding(vertical = 16.dp),
                    style = titleTextStyle()
            )
            // Trailing spacer fills the rest of the row; there is no widget on the right.
            Spacer(Modifier.weight(1f))
        }
    }
}

// -----------------------------------------------------------------------------
// Sezione riepilogo compiti.
// -----------------------------------------------------------------------------

@Composable
fun NotificationPreferenceFragment.TaskSummarySection(modifier: Modifier) {
    // Drives the task summary switch; changes go out through setAgendaEnabled and come back
    // through agendaEnabled2.
    val state by agendaEnabled2.collectAsState()
    // Despite its name, this value is bound to the empty agenda notification switch further down,
    // and that switch writes through setUpcomingClassesEnabled.
    val upcomingClassesOn by upcomingClassesEnabled2.collectAsState()
    // Both sets are formatted again on each recomposition, so the summaries follow any change the
    // dialogs make to these flows.
    val timesOfDay by timesOfDay2.collectAsState()
    val daysOfWeek by daysOfWeek2.collectAsState()
    val showSoundSettings = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    SectionTitle(modifier, stringResource(R.string.preference_notification_task_summary_title))

    Row(
        modifier = modifier
                .settingsItemBackground(ItemPosition.Single, Color(itemBackgroundColor()))
                .padding(horizontal = 16.dp)
    ) {
        Text(
                text = stringResource(R.string.preference_notification_task_summary_title),
                modifier = Modifier
                        .align(Alignment.CenterVertically)
                        .padding(vertical = 16.dp),
                style = titleTextStyle()
        )
        Spacer(Modifier.weight(1f))
        Switch(
                checked = state,
                onCheckedChange = { checked -> setAgendaEnabled(checked) },
                modifier = Modifier
                        .align(Alignment.CenterVertically)
                        .padding(vertical = 8.dp)
        )
    }

    SectionDescription(modifier, stringResource(R.string.preference_notification_task_summary_description))

    Spacer(Modifier.height(24.dp))
    // Group order on API 26 and above is First, Middle, Middle, Last; below API 26 it is First,
    // Middle, Last, because the sound row is dropped.
    Row(
        modifier = modifier
                .fillMaxWidth()
                .settingsItemBackground(ItemPosition.First, Color(itemBackgroundColor()))
                .clickable(
                        indication = ripple(color = rippleColor()),
                        interactionSource = remember { MutableInteractionSource() },
                        onClick = { showDaysOfWeekDialog() }
                )
                .padding(horizontal = 16.dp)
    ) {
        Column(
            modifier = Modifier
                    .align(Alignment.CenterVertically)
                    .padding(vertical = 16.dp)
        ) {
            Text(
                    text = stringResource(R.string.settings_notifications_days_of_week),
                    modifier = Modifier.align(Alignment.Start),
                    style = titleTextStyle()
            )
            Spacer(Modifier.height(4.dp))
            // The current context is passed so the formatter can resolve resources and the app
            // locale.
            Text(
                    text = formatDaysOfWeek(daysOfWeek, LocalContext.current),
                    modifier = Modifier.align(Alignment.Start),
                    style = summaryTextStyle()
            )
        }
    }

    Spacer(Modifier.height(2.dp))
    // Always Middle, since at least one row always follows it in this group.
    Row(
        modifier = modifier
                .fillMaxWidth()
                .settingsItemBackground(ItemPosition.Middle, Color(itemBackgroundColor()))
                .clickable(
                        indication = ripple(color = rippleColor()),
                        interactionSource = remember { MutableInteractionSource() },
                        onClick = { showTimesOfDayDialog() }
                )
                .padding(horizontal = 16.dp)
    ) {
        Column(
            modifier = Modifier
                    .align(Alignment.CenterVertically)
                    .padding(vertical = 16.dp)
        ) {
            Text(
                    text = stringResource(R.string.settings_notifications_time_of_day),
                    modifier = Modifier.align(Alignment.Start),
                    style = titleTextStyle()
            )
            Spacer(Modifier.height(4.dp))
            Text(
                    text = formatTimeOfDay(timesOfDay, LocalContext.current),
                    modifier = Modifier.align(Alignment.Start),
                    style = summaryTextStyle()
            )
        }
    }

    // A ConstraintLayout is used instead of a Row so the two texts can wrap beside a switch that
    // stays vertically centred.
    Spacer(Modifier.height(2.dp))
    // Titolo e descrizione a sinistra, interruttore a destra
    ConstraintLayout(
        modifier = modifier
                .fillMaxSize()
                .settingsItemBackground(
                        if (showSoundSettings) ItemPosition.Middle else ItemPosition.Last,
                        Color(itemBackgroundColor()))
                .padding(horizontal = 16.dp, vertical = 16.dp)
    ) {
        // title, description and toggle are the handles the constraints below refer to.
        val (title, description, toggle) = createRefs()

        Text(
                text = stringResource(R.string.settings_notifications_agenda_empty_notification),
                style = titleTextStyle(),
                modifier = Modifier.constrainAs(title) {
                    top.linkTo(parent.top)
                    // Ending the title 16dp before the switch, with fillToConstraints width, makes
                    // long text wrap instead of running under the toggle.
                    end.linkTo(toggle.start, margin = 16.dp)
                    start.linkTo(parent.start)
                    width = Dimension.fillToConstraints
                }
        )

        Text(
                text = stringResource(R.string.preference_notification_task_summary_notify_no_events_description),
                style = descriptionTextStyle(),
                modifier = Modifier
                        .constrainAs(description) {
                            // The description is tied to both the title's bottom and the parent's
                            // bottom, which together with the chain below gives the pair a defined
                            // vertical extent.
                            top.linkTo(title.bottom)
                            end.linkTo(toggle.start, margin = 16.dp)
                            start.linkTo(parent.start)
                            bottom.linkTo(parent.bottom)
                            width = Dimension.fillToConstraints
                        }
                        .padding(top = 4.dp)
        )

        // Tapping the text does nothing here; only the switch changes this setting.
        Switch(
                checked = upcomingClassesOn,
                onCheckedChange = { setUpcomingClassesEnabled(it) },
                modifier = Modifier.constrainAs(toggle) {
                    // Linking both top and bottom to the parent centres the switch vertically
                    // against the height of the two texts.
                    top.linkTo(parent.top)
                    bottom.linkTo(parent.bottom)
                    end.linkTo(parent.end)
                    width = Dimension.fillToConstraints
                }
        )

        // A packed chain keeps title and description directly stacked and centres them as one
        // block when the switch is taller than both.
        createVerticalChain(title, description, chainStyle = ChainStyle.Packed)
    }

    // Same API 26 check as above; when false, the ConstraintLayout card already closes the group
    // as Last.
    if (showSoundSettings) {
        Spacer(Modifier.height(2.dp))
        Row(
            modifier = modifier
                    .defaultMinSize(minHeight = 56.dp)
                    .settingsItemBackground(ItemPosition.Last, Color(itemBackgroundColor()))
                    .clickable(
                            indication = ripple(color = rippleColor()),
                            interactionSource = remember { MutableInteractionSource() },
                            onClick = { openAgendaChannelSettings() }
                    )
                    .padding(horizontal = 16.dp)
        ) {
            Text(
                    text = stringResource(R.string.settings_notifications_sound_vibration),
                    modifier = Modifier
                            .align(Alignment.CenterVertically)
                            .padding(vertical = 16.dp),
                    style = titleTextStyle()
            )
            Spacer(Modifier.weight(1f))
        }
    }
}

// -----------------------------------------------------------------------------
// Helper di formattazione
// -----------------------------------------------------------------------------

private fun formatDaysOfWeek(set: Set<DayOfWeek>, context: Context, style: TextStyle = TextStyle.SHORT): String =
        ReminderFormatter.formatDaysOfWeek(context, set, style, MyApplication.getLocale(context))

/**
 * The time set goes straight to ReminderFormatter.formatTimes with only the context; unlike the
 * days helper above, no locale from MyApplication is passed, and how an empty set reads is left to
 * ReminderFormatter.
 */
private fun formatTimeOfDay(set: Set<LocalTime>, context: Context): String =
        ReminderFormatter.formatTimes(context, set)
