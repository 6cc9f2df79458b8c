/*
 * Shows the timetable settings screen as a bottom sheet whose content is drawn in Compose inside a
 * view-binding layout. Two activity-scoped view models feed it: the timetable settings model
 * drives every section, and the lessons model is exposed to the timetable callbacks. Remote Config
 * is read once when the fragment is created and again whenever the collaborative timetables key
 * changes. Each change is handed to the settings model only while the fragment is at least
 * started. Taps in the Compose sections either dismiss the sheet, open dialogs or another
 * activity, or start coroutines in the fragment's lifecycle scope.
 */
package app.timetable

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.google.android.material.elevation.SurfaceColors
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
import app.timetable2.TimetableCallbacks
import databinding.SettingsBottomSheetBinding
import app.dialog.BaseBottomSheet
import util.ext.ViewUtils
import app.settings.TimetablePreferenceFragment
import theme.AppTheme
import theme.AppFonts.productSansFamily as appFontFamily
import theme.primaryTextColor as textColor
import app.account.ui.TimetableSection as GeneralSection
import app.account.ui.CalendarSection as ScheduleSection
import app.account.ui.SectionHeader
import app.account.ui.LayoutSection as TimetableOptionsSection
import app.account.ui.TimetableListSection as TimetablesSection
import app.livedata.ThemeAttributes
import app.viewmodel.LessonsViewModel
import app.viewmodel.SubjectViewModelFactory2 as LessonsViewModelFactory
import app.viewmodel.TimetableSettingsViewModel
import app.viewmodel.TimetableSettingsViewModelFactory
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The constructor arguments are passed to BaseBottomSheet as they stand, and TimetableCallbacks
 * supplies the lessonsViewModel contract overridden below.
 */
class SettingsBottomSheetFragment : BaseBottomSheet(
    expandOnShow = true,
    skipCollapsed = true
), TimetableCallbacks {

    // ViewModels
    val settingsViewModel: LessonsViewModel by activityViewModels {
        LessonsViewModelFactory(
            requireActivity().application,
            (activity?.application as MyApplication).subjectRepository,
            (activity?.application as MyApplication).timetableRepository,
            (activity?.application as MyApplication).collaborativeRepository,
            (activity?.application as MyApplication).lessonRepository,
            (activity?.application as MyApplication).lessonOccurrenceRepository,
            (activity?.application as MyApplication).holidayRepository
        )
    }

    /**
     * Also activity-scoped; every section, every dialog and the Remote Config updates all go
     * through this single instance.
     */
    private val timetableViewModel: TimetableSettingsViewModel by activityViewModels {
        TimetableSettingsViewModelFactory(
            requireActivity().application,
            (activity?.application as MyApplication).plannerRepository,
            (activity?.application as MyApplication).timetableRepository,
            (activity?.application as MyApplication).collaborativeRepository
        )
    }

    /**
     * Set in onCreateView and read there with !!, so it is non-null only from view creation
     * onwards.
     */
    private var binding: SettingsBottomSheetBinding? = null

    /**
     * Kept so that onDestroy can unregister the update listener added in observeRemoteConfig.
     */
    private var configUpdateRegistration: ConfigUpdateListenerRegistration? = null

    /**
     * Satisfies the TimetableCallbacks property by returning the same activity-scoped lessons
     * model.
     */
    override val lessonsViewModel: LessonsViewModel get() = settingsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called from onCreate rather than onCreateView, so the listener is registered once per
        // fragment instance and not once per view.
        observeRemoteConfig()
    }

    override fun onDestroy() {
        // Removing the registration stops further onUpdate calls from reaching this fragment, and
        // nulling it keeps a second onDestroy from removing it again.
        configUpdateRegistration?.remove()
        configUpdateRegistration = null
        super.onDestroy()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window?.let { window ->
            context?.let {
                // The navigation bar takes the theme's colorSurface, which is the same colour that
                // onCreateView gives the sheet content.
                window.navigationBarColor =
                    ThemeAttributes.resolveAttributeData(it, R.attr.colorSurface)
            }
        }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = SettingsBottomSheetBinding.inflate(inflater, container, false)
        // contentLayout gets the surface background, but the method returns the binding root.
        val view = binding!!.contentLayout

        ViewUtils.setBackground(
            view,
            ThemeAttributes.resolveAttributeData(inflater.context, R.attr.colorSurface)
        )

        // Fill and stroke are both set to the card's current outline colour, so the border does
        // not stand out from the card.
        with(binding!!.card) {
            val surfaceColor = outlineColor
            setCardBackgroundColor(surfaceColor)
            strokeColor = surfaceColor
        }

        val composeView = binding!!.composeView
        // MainView is hosted inside AppTheme so that textColor() and the other theme lookups
        // resolve against the app theme.
        composeView.setContent { AppTheme { MainView() } }

        return binding!!.root
    }

    // REMOTE CONFIG OBSERVER
    private fun observeRemoteConfig() {
        val remoteConfig = Firebase.remoteConfig
        // The block waits until the fragment is at least STARTED, so the values already active are
        // applied once the sheet becomes visible.
        lifecycleScope.launchWhenStarted {
            timetableViewModel.applyRemoteConfig(remoteConfig)
        }
        // Re-applies the config once an update of the collaborative timetables flag is activated
        configUpdateRegistration = remoteConfig.addOnConfigUpdateListener(object : ConfigUpdateListener {
            override fun onUpdate(configUpdate: ConfigUpdate) {
                // Updates that do not include this key are ignored, and nothing is activated for
                // them.
                if (configUpdate.updatedKeys.contains("allowCollaborativeTimetables")) {
                    // addOnCompleteListener runs on both success and failure, so the model is
                    // re-applied even if activation fails.
                    remoteConfig.activate().addOnCompleteListener {
                        // The coroutine belongs to lifecycleScope, so a callback that arrives
                        // after the fragment is destroyed applies nothing.
                        lifecycleScope.launchWhenStarted {
                            timetableViewModel.applyRemoteConfig(
                                remoteConfig
                            )
                        }
                    }
                }
            }

            override fun onError(error: FirebaseRemoteConfigException) {
                // Errors are only logged; the values already applied stay in the model.
                Log.w(
                    "SettingsBottomSheetFrag",
                    "Config update error with code: " + error.code,
                    error
                )
            }
        })
    }

    @Composable
    fun MainView(modifier: Modifier = Modifier) {
        // The sections are stacked top to bottom: title, timetables, layout options, calendar,
        // then general, with 40dp gaps between them.
        Column(modifier = modifier) {
            Text(
                text = stringResource(R.string.drawer_settings),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp)
                    .padding(top = 40.dp, bottom = 16.dp),
                color = textColor(),
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = appFontFamily,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Spacer(modifier = Modifier.height(12.dp))
            SectionHeader(
                Modifier.padding(horizontal = 24.dp),
                stringResource(R.string.timetable_settings_header_timetables)
            )
            // The lambdas are, in order: select a timetable, open its options, create a new one,
            // and the shared add.
            TimetablesSection(
                Modifier.padding(horizontal = 24.dp),
                getCardColor(),
                timetableViewModel,
                { timetable ->
                    dismiss()
                    activity?.let {
                        saveSelectedTimetable(it, timetable)
                    }
                },
                { timetable ->
                    activity?.let { fragmentActivity ->
                        showTimetableOptions(fragmentActivity, timetable, { editTimetable(timetable) }) {
                            // The delete-or-quit confirmation is launched in lifecycleScope, so it
                            // is cancelled if the fragment is destroyed.
                            lifecycleScope.launch {
                                confirmDeleteOrQuitAsync(fragmentActivity, timetable)
                            }
                        }
                    }
                },
                { showCreateTimetableDialog(childFragmentManager) },
                {
                    // The shared add runs only when the host is a BaseActivity; otherwise the tap
                    // does nothing.
                    lifecycleScope.launch {
                        (activity as? BaseActivity)?.let {
                            dismissScreenAsync(it, childFragmentManager)
                        }
                    }
                }
            )
            Spacer(modifier = Modifier.height(40.dp))
            TimetableOptionsSection(
                Modifier.padding(horizontal = 24.dp),
                getCardColor(),
                timetableViewModel
            )
            Spacer(modifier = Modifier.height(40.dp))
            // This section takes the view model before the card colour, which is the reverse of
            // the order used by TimetableOptionsSection.
            ScheduleSection(
                Modifier.padding(horizontal = 24.dp),
                timetableViewModel,
                getCardColor(),
                {
                    activity?.let {
                        // Every dialog launcher is wrapped in activity?.let, so a tap arriving
                        // after detach does nothing.
                        TimetablePreferenceFragment.showStartDayDialog(it, timetableViewModel)
                    }
                },
                { startActivity(Intent(activity, HolidayManagerActivity::class.java)) }
            )
            Spacer(modifier = Modifier.height(40.dp))
            SectionHeader(
                Modifier.padding(horizontal = 24.dp),
                stringResource(R.string.settings_activity_label_general)
            )
            GeneralSection(
                Modifier.padding(horizontal = 24.dp),
                timetableViewModel,
                getCardColor(),
                {
                    activity?.let {
                        // Only this dialog also receives childFragmentManager, which the other two
                        // preference dialogs do not take.
                        TimetablePreferenceFragment.showTimePickerDialog(
                            it,
                            childFragmentManager,
                            timetableViewModel
                        )
                    }
                },
                {
                    activity?.let {
                        TimetablePreferenceFragment.showDefaultDurationDialog(it, timetableViewModel)
                    }
                },
                {
                    activity?.let {
                        TimetablePreferenceFragment.showRotationScheduleDialog(it, timetableViewModel)
                    }
                }
            )
            Spacer(modifier = Modifier.height(40.dp))
        }
    }

    @Composable
    private fun getCardColor(): Color {
        // The colour is resolved from the current Compose context, so the cards follow the theme's
        // SURFACE_1 tonal colour.
        val context = LocalContext.current
        return Color(SurfaceColors.SURFACE_1.getColor(context))
    }

    /**
     * The returned Job lets a caller cancel the whole resolve-then-pick sequence; the options
     * lambda in MainView ignores it.
     */
    private fun editTimetable(timetable: Timetable): Job =
        lifecycleScope.launch {
            // If the fragment is no longer attached, the coroutine ends without resolving the
            // timetable.
            val fragmentActivity = activity ?: return@launch
            // The timetable is resolved first, and its callback launches a new coroutine in the
            // same scope to run the pick step.
            resolveTimetableAsync(fragmentActivity, childFragmentManager, timetable) {
                lifecycleScope.launch {
                    pickTimetableAsync(
                        fragmentActivity,
                        childFragmentManager,
                        timetable
                    )
                }
            }
        }

    /**
     * The companion object is declared empty and has no members here.
     */
    companion object
}
