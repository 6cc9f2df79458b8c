/*
 * Lets the user edit reminder settings held in a view model shared with the host activity. Three
 * switches set the Saturday, Sunday and events flags, and two buttons open pickers for days of the
 * week and times of day. Every edit goes to the view model, and the views change only through its
 * LiveData observers. The floating button posts an empty fragment result to the activity's
 * fragment manager, and a window-insets listener keeps the content and that button clear of system
 * bars and cutouts.
 */
package app.settings.notifications

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import zalbevik.android.gradehelper.utilities.MyApplication
import app.reminders.ReminderFormatter as DaysOfWeekFormatter
import app.reminders.DaysOfWeekPicker
import app.reminders.TimesOfDayDialog
import app.viewmodel.TimetableFilterViewModel
import app.viewmodel.TimetableFilterViewModelFactory
import java.time.DayOfWeek
import java.time.LocalTime
import java.time.format.TextStyle
import java.util.Locale
import xi.NotificationSettingsBinding

class NotificationSettingsFragment : Fragment() {

    private var _binding: NotificationSettingsBinding? = null
    /**
     * Non-null view of _binding that throws if read before onCreateView or after onDestroyView, so
     * only view-lifetime code may use it.
     */
    private val binding get() = _binding!!
    /**
     * Scoped to the activity, so any other fragment of that activity asking for this type gets the
     * same instance and state.
     */
    private val viewModel: TimetableFilterViewModel by activityViewModels { createViewModelFactory() }
    private lateinit var locale: Locale

    private fun createViewModelFactory(): TimetableFilterViewModelFactory =
        TimetableFilterViewModelFactory(requireActivity().application)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Resolved once here so updateSecondSummary can format day names without a lookup on each
        // change.
        locale = MyApplication.getLocale(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = NotificationSettingsBinding.inflate(inflater, container, false)
        val root = binding.root

        binding.fab.setOnClickListener { onFabClick() }
        binding.firstSwitch.setOnCheckedChangeListener { _, isChecked -> onFirstSwitchChanged(isChecked) }
        binding.secondSwitch.setOnCheckedChangeListener { _, isChecked -> onSecondSwitchChanged(isChecked) }
        binding.thirdSwitch.setOnCheckedChangeListener { _, isChecked -> onThirdSwitchChanged(isChecked) }
        binding.firstButton.setOnClickListener { onPickerButtonClick() }
        binding.secondButton.setOnClickListener { onSecondButtonClick() }

        // Base values are captured once, outside the listener, because insets can be dispatched
        // many times. Adding to these fixed values rather than the current ones stops growth: base
        // bottom padding 16 with a 48 bar gives 64 on every pass, not 64 and then 112.
        val contentBasePaddingTop = binding.content.paddingTop
        val contentBasePaddingBottom = binding.content.paddingBottom
        val fabLp = binding.fab.layoutParams as? ViewGroup.MarginLayoutParams
        val fabBaseLeft = fabLp?.leftMargin ?: 0
        val fabBaseRight = fabLp?.rightMargin ?: 0
        val fabBaseBottom = fabLp?.bottomMargin ?: 0

        // Applies system bar and cutout insets on top of the layout's original padding and margins
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val sys = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())

            binding.content.setPadding(
                cutout.left,
                sys.top + contentBasePaddingTop,
                cutout.right,
                sys.bottom + contentBasePaddingBottom
            )

            val fab = binding.fab
            // The top margin is forced to 0, while the cutout or bar inset is added to left, right
            // and bottom.
            val currentLp = fab.layoutParams as ViewGroup.MarginLayoutParams
            currentLp.setMargins(
                fabBaseLeft + cutout.left,
                0,
                fabBaseRight + cutout.right,
                fabBaseBottom + sys.bottom
            )
            fab.layoutParams = currentLp

            // Passed on unchanged, so views further down still receive these insets.
            insets
        }
        observeState()
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so the fragment does not keep the destroyed view hierarchy alive.
        _binding = null
    }

    private fun onFabClick() {
        val result = Bundle()
        // The key alone is the signal, for whatever listener is registered on the activity's
        // fragment manager. Nothing is sent when the fragment is detached, since activity is then
        // null.
        activity?.supportFragmentManager?.setFragmentResult("notifications_next_key", result)
    }

    private fun onFirstSwitchChanged(isChecked: Boolean) {
        viewModel.setShowSaturdays(isChecked)
    }

    private fun onSecondSwitchChanged(isChecked: Boolean) {
        viewModel.setShowSundays(isChecked)
    }

    private fun onThirdSwitchChanged(isChecked: Boolean) {
        viewModel.setShowEvents(isChecked)
    }

    private fun onPickerButtonClick() {
        showSetPicker()
    }

    private fun onSecondButtonClick() {
        showSecondPicker()
    }

    private fun showSetPicker() {
        val ctx = requireContext()
        // With no value yet, the picker opens with nothing selected. The chosen set goes to the
        // view model, and the summary changes through the observer, not here.
        val currentSet = viewModel.daysOfWeek.value ?: emptySet<DayOfWeek>()
        val picker = DaysOfWeekPicker.buildDaysOfWeekPicker(ctx, currentSet) { saveFirstSelection(it) }
        picker.show()
    }
    private fun saveFirstSelection(set: Set<DayOfWeek>) {
        viewModel.setDaysOfWeek(set)
    }

    private fun showSecondPicker() {
        val ctx = requireContext()
        val currentSet = viewModel.timesOfDay.value ?: emptySet<LocalTime>()
        val dialog = TimesOfDayDialog.create(ctx, currentSet, parentFragmentManager) {
            saveSecondSelection(it)
        }
        dialog.show()
    }

    private fun saveSecondSelection(times: Set<LocalTime>) {
        viewModel.setTimesOfDay(times)
    }

    private fun observeState() {
        // Tied to viewLifecycleOwner, so observers stop at onDestroyView and are added again with
        // each new view. This must run after _binding is set.
        viewModel.showSaturdays.observe(viewLifecycleOwner) { updateFirstSwitch(it) }
        viewModel.showSundays.observe(viewLifecycleOwner) { updateSecondSwitch(it) }
        viewModel.showEvents.observe(viewLifecycleOwner) { updateThirdSwitch(it) }

        // The times summary (firstSummary) sits under the times button (secondButton), the days
        // summary (secondSummary) under the days button (firstButton).
        viewModel.timesOfDay.observe(viewLifecycleOwner) { times ->
            updateFirstSummary(times)
        }
        viewModel.daysOfWeek.observe(viewLifecycleOwner) { days ->
            updateSecondSummary(days)
        }
    }
    private fun updateFirstSwitch(isOn: Boolean) {
        binding.firstSwitch.isChecked = isOn
    }
    private fun updateSecondSwitch(isOn: Boolean) {
        binding.secondSwitch.isChecked = isOn
    }
    private fun updateThirdSwitch(isOn: Boolean) {
        binding.thirdSwitch.isChecked = isOn
    }
    private fun updateFirstSummary(values: Set<LocalTime>) {
        val result = DaysOfWeekFormatter.formatTimes(requireContext(), values)
        binding.firstSummary.text = result
    }
    private fun updateSecondSummary(values: Set<DayOfWeek>) {
        // Days use the short name style in the locale fixed in onCreate.
        val result = DaysOfWeekFormatter.formatDaysOfWeek(
            requireContext(),
            values,
            TextStyle.SHORT,
            locale
        )
        binding.secondSummary.text = result
    }
}
