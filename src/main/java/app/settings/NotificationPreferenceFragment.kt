/*
 * Shows the notification settings screen and keeps each setting in a MutableStateFlow that
 * onCreate loads from NotificationPrefs. The public setters and the dialog callbacks write the
 * change to NotificationPrefs, call NotificationOneTimeSchedulerWorker.schedule with the context,
 * and update the matching flow, so flow and stored value stay in step. The view is a ComposeView
 * that renders MainView inside AppTheme. Because notificationPrefs is lateinit, onCreate must run
 * before any setter, dialog callback or MainView use that touches it.
 */
package app.settings

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import app.account.ui.ClassAlertSection
import app.account.ui.TaskSummarySection
import app.reminders.NotificationCategory
import app.reminders.NotificationPrefs
import app.reminders.ReminderPicker
import app.reminders.TimesOfDayDialog
import app.reminders.DaysOfWeekPicker.createDaysOfWeekPicker
import java.time.DayOfWeek
import java.time.LocalTime
import zalbevik.android.gradehelper.notifications.NotificationOneTimeSchedulerWorker
import kotlinx.coroutines.flow.MutableStateFlow
import theme.AppTheme

class NotificationPreferenceFragment : BaseComposeFragment() {
    /**
     * Each flow starts with a placeholder value (false, empty set or empty string) that onCreate
     * replaces with the stored setting.
     */
    private val agendaEnabled = MutableStateFlow(false)
    private val timetableEnabled = MutableStateFlow(false)

    private val upcomingClassesEnabled = MutableStateFlow(false)
    private val timesOfDay: MutableStateFlow<Set<LocalTime>> = MutableStateFlow(setOf())

    private val daysOfWeek: MutableStateFlow<Set<DayOfWeek>> = MutableStateFlow(setOf())
    private val formattedMaxMinutes: MutableStateFlow<String> = MutableStateFlow("")

    /**
     * Reading this before onCreate assigns it throws UninitializedPropertyAccessException.
     */
    lateinit var notificationPrefs: NotificationPrefs

    fun openAgendaChannelSettings() {
        // Opens the system settings page for the notification channel whose id is "ch_agenda" in
        // this app's package; that id must equal the id the channel was registered with.
        val intent = Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS").apply {
            putExtra(Settings.EXTRA_APP_PACKAGE, requireContext().packageName)
            putExtra(Settings.EXTRA_CHANNEL_ID, "ch_agenda")
        }
        startActivity(intent)
    }

    fun openTimetableChannelSettings() {
        // Same as openAgendaChannelSettings, but for the channel id "ch_timetable".
        val intent = Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS").apply {
            putExtra(Settings.EXTRA_APP_PACKAGE, requireContext().packageName)
            putExtra(Settings.EXTRA_CHANNEL_ID, "ch_timetable")
        }
        startActivity(intent)
    }

    fun setAgendaEnabled(enable: Boolean) {
        notificationPrefs.setEnabled(NotificationCategory.AGENDA, enable)
        NotificationOneTimeSchedulerWorker.schedule(requireContext())
        // The flow is set from what NotificationPrefs reports after the write, not from enable, so
        // it shows the stored state.
        agendaEnabled.value = notificationPrefs.isEnabled(NotificationCategory.AGENDA)
    }

    fun setTimetableEnabled(enable: Boolean) {
        notificationPrefs.setEnabled(NotificationCategory.TIMETABLE, enable)
        NotificationOneTimeSchedulerWorker.schedule(requireContext())
        timetableEnabled.value = notificationPrefs.isEnabled(NotificationCategory.TIMETABLE)
    }

    fun setUpcomingClassesEnabled(enable: Boolean) {
        notificationPrefs.setUpcomingClassEnabled(enable)
        NotificationOneTimeSchedulerWorker.schedule(requireContext())
        // Like the category setters, this reads the flag back from prefs after scheduling, rather
        // than copying enable.
        upcomingClassesEnabled.value = notificationPrefs.isUpcomingClassEnabled()
    }

    fun showDaysOfWeekDialog() {
        // The picker passes the chosen days to the callback, which stores and reschedules them
        // through onDaysOfWeekChanged.
        createDaysOfWeekPicker(requireContext()) {
            onDaysOfWeekChanged(it)
        }.show()
    }

    /**
     * Loads every flow from the same NotificationPrefs instance, which the rest of the class then
     * reuses.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        notificationPrefs = NotificationPrefs(requireContext())
        this.agendaEnabled.value = notificationPrefs.isEnabled(NotificationCategory.AGENDA)

        this.upcomingClassesEnabled.value = notificationPrefs.isUpcomingClassEnabled()
        this.timesOfDay.value = notificationPrefs.timesOfDay
        this.daysOfWeek.value = notificationPrefs.daysOfWeek

        this.timetableEnabled.value = notificationPrefs.isEnabled(NotificationCategory.TIMETABLE)
        this.formattedMaxMinutes.value = notificationPrefs.formattedMaximumMinutesToUpcomingClass
    }

    fun showTimesOfDayDialog() {
        // If the fragment has no activity, for example after it is detached, let is skipped and no
        // dialog is shown.
        activity?.supportFragmentManager?.let {
            TimesOfDayDialog.createTimesOfDayDialog(
                requireContext(),
                it
            ) { onTimesOfDayChanged(it) }.show()
        }
    }

    fun showMaxMinutesDialog() {
        // The callback's argument is not used; onMaxMinutesChanged reads the formatted value back
        // from notificationPrefs instead.
        ReminderPicker.createReminderPicker(requireContext()) {
            onMaxMinutesChanged()
        }.show()
    }

//Ui container
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // A new ComposeView is built on each onCreateView, so the composition restarts when the
        // view is recreated.
        return ComposeView(requireContext()).apply {
            setContent {
                AppTheme {
                    MainView()
                }
            }
        }
    }

    @Composable
    fun MainView(modifier: Modifier = Modifier) {
        // The navigation bar height becomes the final spacer, so the last section can scroll clear
        // of the system bar.
        val bottomPadding = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
        // Any scroll offset above 0 picks the scrolled colour, and animateColorAsState fades
        // between the two colours instead of switching at once.
        val scrollState = rememberScrollState()
        // The header background switches colour once the content has been scrolled
        val headerColor by animateColorAsState(
            if (scrollState.value > 0) scrolledBackgroundColor() else backgroundColor(),
            label = ""
        )
        // Modifier order matters here. headerColor fills the whole area, including the top padding
        // of bar height plus inset plus 8dp. The second background covers only what lies below
        // that padding, so headerColor shows only in the top strip. verticalScroll comes after the
        // padding, so that strip stays fixed while the content scrolls.
        Column(
            modifier
                .background(headerColor)
                .padding(top = topBarHeight() + topBarInset() + 8.dp)
                .background(backgroundColor())
                .verticalScroll(scrollState)
                .windowInsetsPadding(WindowInsets.displayCutout.only(WindowInsetsSides.Horizontal))
                .padding(vertical = 16.dp)
        ){
            ClassAlertSection(Modifier.padding(horizontal = 16.dp))
            Spacer(Modifier.height(40.dp))
            TaskSummarySection(Modifier.padding(horizontal = 16.dp))
            Spacer(Modifier.height(bottomPadding))
        }
    }


    /**
     * Unlike the public setters, this sets the flow from the picker's value before saving it to
     * NotificationPrefs.
     */
    private fun onDaysOfWeekChanged(days: Set<DayOfWeek>) {
        daysOfWeek.value = days
        notificationPrefs.setDaysOfWeek(days)
        NotificationOneTimeSchedulerWorker.schedule(requireContext())
    }

    private fun onTimesOfDayChanged(timesOfDay: Set<LocalTime>) {
        this.timesOfDay.value = timesOfDay
        notificationPrefs.setTimesOfDay(timesOfDay)
        NotificationOneTimeSchedulerWorker.schedule(requireContext())
    }

    /**
     * Only the displayed text is refreshed here; nothing is written to NotificationPrefs before
     * scheduling.
     */
    private fun onMaxMinutesChanged() {
        this.formattedMaxMinutes.value = notificationPrefs.formattedMaximumMinutesToUpcomingClass
        NotificationOneTimeSchedulerWorker.schedule(requireContext())
    }

    /**
     * These getters return the same MutableStateFlow instances, so callers can both observe and
     * write the fragment's state.
     */
    val timesOfDay2: MutableStateFlow<Set<LocalTime>>
        get() = timesOfDay

    val daysOfWeek2: MutableStateFlow<Set<DayOfWeek>>
        get() = daysOfWeek

    val formattedMaxMinutes2: MutableStateFlow<String>
        get() = formattedMaxMinutes

    val timetableEnabled2: MutableStateFlow<Boolean>
        get() = timetableEnabled

    val agendaEnabled2: MutableStateFlow<Boolean>
        get() = agendaEnabled

    val upcomingClassesEnabled2: MutableStateFlow<Boolean>
        get() = upcomingClassesEnabled
}
