/*
 * Builds the timetable settings screen as a Compose view inside a fragment. It also opens the
 * dialogs behind each preference row and keeps collaborative-timetable availability in step with
 * Firebase Remote Config. Two activity-scoped view models are created from repositories held on
 * the application object; the settings model feeds every section and receives every dialog result.
 * Click callbacks from the composable sections go to private handlers, which forward to companion
 * dialogs or to inherited timetable helpers. The remote config listener is registered in onCreate
 * and removed in onDestroy, so both calls must stay paired.
 */
package app.settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.account.ui.SectionHeader
import app.account.ui.CalendarSection
import app.account.ui.LayoutSection
import app.account.ui.TimetableListSection
import app.account.ui.TimetableSection
import settings.AppSettings
import app.timetable2.TimetableCallbacks
import theme.AppTheme
import app.viewmodel.LessonsViewModel
import app.viewmodel.SubjectViewModelFactory2
import app.viewmodel.TimetableSettingsViewModel
import app.viewmodel.TimetableSettingsViewModelFactory
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.ConfigUpdate
import com.google.firebase.remoteconfig.ConfigUpdateListener
import com.google.firebase.remoteconfig.ConfigUpdateListenerRegistration
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException
import com.google.firebase.remoteconfig.remoteConfig
import zalbevik.android.gradehelper.BaseActivity
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.activity.HolidayManagerActivity
import zalbevik.android.gradehelper.realm.Timetable
import zalbevik.android.gradehelper.utilities.MyApplication
import java.time.LocalTime
import kotlinx.coroutines.launch
import util.ext.is24HourFormat

/**
 * Implements TimetableCallbacks only by exposing the lessons model through the lessonsViewModel
 * override below.
 */
class TimetablePreferenceFragment : BaseFragment(), TimetableCallbacks {

    /**
     * Scoped to the host activity, so other fragments in the same activity share this instance;
     * the factory runs lazily on first access and needs an attached activity.
     */
    val lessonsModel: LessonsViewModel by activityViewModels(factoryProducer = { createTimetableFactory() })

    /**
     * The single source of state for all four sections and for the companion dialogs, which write
     * user choices back through its setters.
     */
    private val timetableModel: TimetableSettingsViewModel by activityViewModels(factoryProducer = { createSettingsFactory() })

    companion object {
        // Static so it can be opened from other hosts with any fragment manager; the picker starts
        // at the model's current default start time and uses 24-hour mode when the device does.
        fun showTimePickerDialog(
            activity: Activity,
            fragmentManager: FragmentManager,
            model: TimetableSettingsViewModel
        ) {
            val time = model.defaultStartTime
            val picker = MaterialTimePicker.Builder()
                .setTimeFormat(activity.is24HourFormat())
                .setHour(time.hour)
                .setMinute(time.minute)
                .build()

            // Only the positive button writes the new time back, so cancelling or dismissing
            // leaves the model unchanged.
            picker.addOnPositiveButtonClickListener {
                model.setDefaultStartTime(LocalTime.of(picker.hour, picker.minute))
            }
            picker.show(fragmentManager, "TimePickerDialog")
        }

        // The list holds 25 entries, 30, 35, ..., 150, and the preselected row comes from indexOf;
        // a stored duration off this grid, such as 42, gives -1.
        fun showDefaultDurationDialog(activity: Activity, model: TimetableSettingsViewModel) {
            // Durations from 30 to 150 minutes in steps of 5
            val values = (30..150 step 5)
                .toList()
            val dialog = MaterialDialog(activity)
                .apply {
                    cornerRadius(res = R.dimen.bottom_sheet_corner_radius)
                    title(R.string.settings_timetable_default_duration)
                    negativeButton(R.string.label_cancel)
                    positiveButton(R.string.label_select)
                }
            dialog.listItemsSingleChoice(
                items = values.map { valueInt ->
                    (activity.getString(
                        R.string.format_minutes,
                        valueInt
                    ))
                },
                initialSelection = values.indexOf(model.defaultDuration)
            ) { _, which, _ ->
                val selectedDuration = values.getOrNull(which)
                    ?: return@listItemsSingleChoice
                model.setDefaultDuration(selectedDuration)
            }
            dialog.show()
        }

        // No initial selection is passed, so the current value is not highlighted, and the raw row
        // position is stored as the start of week; which day each position means depends on the
        // order of the pref_first_day array.
        fun showStartDayDialog(activity: Activity, model: TimetableSettingsViewModel) {
            val dialog = MaterialDialog(activity)
                .apply {
                    title(R.string.settings_timetable_start_of_week)
                    negativeButton(R.string.label_cancel)
                    positiveButton(R.string.label_select)
                    cornerRadius(res = R.dimen.bottom_sheet_corner_radius)
                }
            dialog.listItemsSingleChoice(
                res = R.array.pref_first_day
            ) { _, position, _ ->
                model.setStartOfWeek(position)
            }
            dialog.show()
        }

        fun showRotationScheduleDialog(activity: Activity, model: TimetableSettingsViewModel) {
            // Entries keep declaration order, so a dialog row index maps straight back to the same
            // enum constant in the callback below.
            val rotationValues = AppSettings.RotationSchedule.entries.toTypedArray()
            val dialog = MaterialDialog(activity)
                .apply {
                    cornerRadius(res = R.dimen.bottom_sheet_corner_radius)
                    title(R.string.settings_timetable_rotation_schedule)
                    negativeButton(R.string.label_cancel)
                    positiveButton(R.string.label_select)
                }
            // Each row's label comes from the enum's labelRes, and the current rotation schedule
            // is preselected by its position in the array.
            dialog.listItemsSingleChoice(
                items = rotationValues.map { value ->
                    (activity.getString(
                        value.labelRes
                    ))
                },
                initialSelection = rotationValues.indexOf(model.rotationSchedule)
            ) { _, which, _ ->
                val selectedRotation = rotationValues.getOrNull(which)
                    ?: return@listItemsSingleChoice
                model.setRotationSchedule(selectedRotation)
            }
            dialog.show()
        }
    }

    /**
     * Null until onCreate registers the listener and again after onDestroy; it lets the fragment
     * detach from Remote Config so updates stop reaching a destroyed fragment.
     */
    private var configUpdateRegistration: ConfigUpdateListenerRegistration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registering here rather than in onCreateView gives one listener per fragment instance
        // even when the view is recreated.
        fetchRemoteConfig()
    }

    override fun onDestroy() {
        // Removed before super.onDestroy so no further update callbacks are queued against this
        // fragment.
        configUpdateRegistration?.remove()
        configUpdateRegistration = null
        super.onDestroy()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The whole screen is drawn by Compose; no XML layout is inflated.
        return ComposeView(requireContext()).apply {
            setContent {
                AppTheme {
                    MainView()
                }
            }
        }
    }

    /**
     * Returns the same activity-scoped instance as lessonsModel, so callback users and this
     * fragment see one model.
     */
    override val lessonsViewModel: LessonsViewModel get() = lessonsModel

    private fun createTimetableFactory(): ViewModelProvider.Factory {
        // requireActivity throws IllegalStateException when the fragment is detached, before the
        // MyApplication cast on the next line is reached.
        val application = requireActivity().application
        val dependencies = activity?.application as MyApplication
        return SubjectViewModelFactory2(
            application = application,
            subjectRepository = dependencies.subjectRepository,
            timetableRepository = dependencies.timetableRepository,
            collaborativeTimetableRepository = dependencies.collaborativeRepository,
            lessonRepository = dependencies.lessonRepository,
            lessonOccurrenceRepository = dependencies.lessonOccurrenceRepository,
            holidayRepository = dependencies.holidayRepository
        )
    }

    private fun createSettingsFactory(): ViewModelProvider.Factory {
        val application = requireActivity().application
        val dependencies = activity?.application as MyApplication
        return TimetableSettingsViewModelFactory(
            application = application,
            plannerRepository = dependencies.plannerRepository,
            timetableRepository = dependencies.timetableRepository,
            collaborativeTimetableRepository = dependencies.collaborativeRepository
        )
    }

    /**
     * Opens the options for one timetable: sharing starts syncTimetable, and confirming delete or
     * quit runs the suspend confirmation.
     */
    private fun onTimetableChanged(timetable: Timetable) {
        val hostActivity = activity ?: return
        showTimetableOptions(
            hostActivity,
            timetable,
            onShareClickListener = { syncTimetable(timetable) },
            onDeleteOrQuitConfirmation = { launchTimetableSave(hostActivity, timetable) }
        )
    }

    private fun launchTimetableSave(hostActivity: FragmentActivity, timetable: Timetable) {
        // Runs on lifecycleScope, so the confirmation is cancelled if the fragment is destroyed
        // while it waits.
        lifecycleScope.launch {
            confirmDeleteOrQuitAsync(hostActivity, timetable)
        }
    }

    private fun openTimetableList() {
        val manager = childFragmentManager
        showCreateTimetableDialog(manager)
    }

    private fun updateDefaultTimetable() {
        lifecycleScope.launch {
            // Needs a BaseActivity host; any other host ends the coroutine silently without
            // calling dismissScreenAsync.
            val baseActivity = activity as? BaseActivity ?: return@launch
            val manager = childFragmentManager
            dismissScreenAsync(baseActivity, manager)
        }
    }

    private fun onStartTimeClicked() {
        // Each click handler returns silently when the fragment is detached, because the dialogs
        // need a live activity.
        val hostActivity = activity ?: return
        showTimePickerDialog(hostActivity, childFragmentManager, timetableModel)
    }

    private fun onDurationClicked() {
        val hostActivity = activity ?: return
        showDefaultDurationDialog(hostActivity, timetableModel)
    }

    private fun onRotationClicked() {
        val hostActivity = activity ?: return
        showRotationScheduleDialog(hostActivity, timetableModel)
    }

    private fun onFirstDayClicked() {
        val hostActivity = activity ?: return
        showStartDayDialog(hostActivity, timetableModel)
    }

    private fun onHolidaysClicked() {
        startActivity(Intent(activity, HolidayManagerActivity::class.java))
    }

    private fun onTimetableEdited(timetable: Timetable) {
        val hostActivity = activity ?: return
        openTimetableEntity(hostActivity, timetable)
    }

    /**
     * Two steps in order: resolveTimetableAsync runs first, and only its onSuccess starts a second
     * coroutine that calls pickTimetableAsync; the returned Job is not used by callers here.
     */
    private fun syncTimetable(timetable: Timetable) = lifecycleScope.launch {
        val hostActivity = activity ?: return@launch
        val manager = childFragmentManager
        resolveTimetableAsync(
            activity = hostActivity,
            manager = manager,
            timetable = timetable,
            onSuccess = {
                lifecycleScope.launch {
                    // Reads childFragmentManager again at this point instead of reusing the
                    // earlier reference.
                    pickTimetableAsync(hostActivity, childFragmentManager, timetable)
                }
            }
        )
    }

    @Composable
    fun MainView(modifier: Modifier = Modifier) {
        // Height of the bottom navigation bar inset, added as a final spacer so the last section
        // can scroll clear of the bar.
        val navigationBarsPadding = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
        val scrollState = rememberScrollState()

        // Background changes once the content has been scrolled
        val backgroundColor by animateColorAsState(
            targetValue = if (scrollState.value > 0) scrolledBackgroundColor() else surfaceColor(),
            label = ""
        )

        // Modifier order matters: the animated colour fills the top padding area (status bar,
        // toolbar and 8dp), the surface colour starts below it, and scrolling applies only to the
        // content underneath; the horizontal system-bar insets and the 16dp vertical padding sit
        // inside the scroll.
        Column(
            modifier = modifier
                .background(backgroundColor)
                .padding(top = statusBarHeight() + toolbarHeight() + 8.dp)
                .background(surfaceColor())
                .verticalScroll(scrollState)
                .windowInsetsPadding(WindowInsets.systemBars.only(WindowInsetsSides.Horizontal))
                .padding(vertical = 16.dp)
        ) {
            SectionHeader(
                text = stringResource(R.string.timetable_settings_header_timetables),
                modifier = Modifier
                    .padding(horizontal = 24.dp)
            )
            // Selecting a row opens it for editing, while the options, add and collaborative-add
            // actions each go to their own handler above.
            TimetableListSection(
                modifier = Modifier
                    .padding(horizontal = 16.dp),
                sectionBackgroundColor = cardColor(),
                model = timetableModel,
                onTimetableSelectClick = this@TimetablePreferenceFragment::onTimetableEdited,
                onTimetableOptionsClick = this@TimetablePreferenceFragment::onTimetableChanged,
                onTimetableAddClick = this@TimetablePreferenceFragment::openTimetableList,
                onCollaborativeTimetableAddClick = this@TimetablePreferenceFragment::updateDefaultTimetable
            )

            Spacer(modifier = Modifier.height(40.dp))

            // Takes only the model, with no click callbacks, so it reads and writes settings
            // through the model alone.
            LayoutSection(
                modifier = Modifier
                    .padding(horizontal = 16.dp),
                sectionBackgroundColor = cardColor(),
                model = timetableModel
            )

            Spacer(modifier = Modifier.height(40.dp))

            SectionHeader(
                text = stringResource(R.string.drawer_timetable),
                modifier = Modifier
                    .padding(horizontal = 16.dp)
            )
            // The start time, duration and rotation rows each open one of the companion dialogs
            // with the activity-scoped settings model.
            TimetableSection(
                modifier = Modifier
                    .padding(horizontal = 16.dp),
                model = timetableModel,
                sectionBackgroundColor = cardColor(),
                onDefaultStartTimePreferenceClick = { onStartTimeClicked() },
                onDefaultDurationPreferenceClick = { onDurationClicked() },
                onRotationSchedulePreferenceClick = { onRotationClicked() }
            )

            Spacer(modifier = Modifier.height(40.dp))

            // The first-day row opens the start-of-week dialog, and the holidays row starts
            // HolidayManagerActivity.
            CalendarSection(
                modifier = Modifier
                    .padding(horizontal = 16.dp),
                model = timetableModel,
                sectionBackgroundColor = cardColor(),
                onFirstDayOfWeekPreferenceClick = { onFirstDayClicked() },
                onHolidaysPreferenceClick = { onHolidaysClicked() }
            )

            Spacer(modifier = Modifier.height(navigationBarsPadding))
        }
    }

    /**
     * Applies the current config values once the fragment reaches STARTED, then listens for
     * real-time updates. Only an update whose key set includes allowCollaborativeTimetables
     * activates the fetched values and applies them again.
     */
    private fun fetchRemoteConfig() {
        val remoteConfig = Firebase.remoteConfig
        // launchWhenStarted suspends the block while the lifecycle is below STARTED, so the model
        // is not updated while the fragment is stopped.
        lifecycleScope.launchWhenStarted {
            timetableModel.applyRemoteConfig(remoteConfig)
        }
        configUpdateRegistration = remoteConfig.addOnConfigUpdateListener(object : ConfigUpdateListener {
            override fun onUpdate(configUpdate: ConfigUpdate) {
                if (configUpdate.updatedKeys.contains("allowCollaborativeTimetables")) {
                    // The completion listener fires on success or failure, so the model is
                    // re-applied from whatever values are active afterwards.
                    remoteConfig.activate().addOnCompleteListener {
                        lifecycleScope.launchWhenStarted {
                            timetableModel.applyRemoteConfig(remoteConfig)
                        }
                    }
                }
            }

            override fun onError(error: FirebaseRemoteConfigException) {
                // Errors are only logged with their code; the registration stays in place.
                Log.w("SettingsBottomSheetFrag", "Config update error with code: ${error.code}", error)
            }
        })
    }
}
