/*
 * Runs the general page of a lesson editor. It loads the launch arguments once into an
 * activity-scoped view model, copies that view model's LiveData into the form, and sends picker
 * and dialog choices back to it. It talks to its host and to the occurrence sheet through fragment
 * results on the activity's fragment manager. An "action_key" result starts commit, which checks
 * the form, builds a Lesson, and either creates or updates it. The timetable field is set only
 * when the recurrence state is observed, and the pickers and commit read it, so they do nothing or
 * report an error until that state has arrived.
 */
package zalbevik.android.gradehelper.presentation.commit.fragment

import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.asFlow
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.bottomsheets.BottomSheet
import com.afollestad.materialdialogs.list.listItems
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.timepicker.MaterialTimePicker
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.data.firestore.model.CollaborativeTimetable
import zalbevik.android.gradehelper.realm.Lesson
import zalbevik.android.gradehelper.realm.LessonOccurrence
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.realm.Teacher
import zalbevik.android.gradehelper.realm.Timetable
import zalbevik.android.gradehelper.utilities.MyApplication
import databinding.LessonGeneralCommitBinding
import app.livedata.clearTimeOfDay
import app.dialog.TeacherPickerDialog
import app.commit.dialogs.LessonOccurrenceBottomSheetFragment
import aj.TodayCircleDrawable as CircleColorDrawable
import app.collaborative.NortaRiaBottomSheetDialogFragment
import settings.AppSettings
import com.google.android.material.elevation.SurfaceColors
import app.timetable.TimetableUtils
import util.ext.ViewUtils
import util.bottomSheetStyle
import util.ext.capitalizeFirst as capitalized
import util.ext.isDarkMode
import util.ext.is24HourFormat as timePickerFormat
import util.ext.toEpochMillis
import util.ext.toLocalDate
import util.ext.utcCalendar
import app.viewmodel.LessonViewModel2
import app.viewmodel.RepositoryViewModelFactory2
import app.viewmodel.TimeFormatAndTime
import app.viewmodel.TimetableAndOccurrence
import app.viewmodel.TimetableAndOccurrences
import app.viewmodel.TimetableAndRecurringAndRecurringPattern as TimetableRecurrence
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.text.MessageFormat
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.format.TextStyle
import java.time.temporal.TemporalAdjusters
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import kotlin.math.floor

class LessonGeneralCommitFragment : BaseCommitFragment() {

    /**
     * Holds a value only between onCreateView and onDestroyView. The binding getter throws outside
     * that window.
     */
    private var _binding: LessonGeneralCommitBinding? = null
    private val binding get() = _binding!!

    /**
     * Scoped to the activity, so every fragment of the same activity shares one lesson state. The
     * factory is built only when the property is first read, which needs an attached activity
     * whose application is MyApplication.
     */
    private val viewModel: LessonViewModel2 by activityViewModels(
        factoryProducer = {
            val application = requireActivity().application
            val myApplication = activity?.application as MyApplication
            RepositoryViewModelFactory2(
                application,
                myApplication.plannerRepository,
                myApplication.timetableRepository,
                myApplication.collaborativeRepository,
                myApplication.lessonRepository,
                myApplication.lessonOccurrenceRepository,
                myApplication.subjectRepository,
                myApplication.teacherRepository,
                myApplication.holidayRepository
            )
        }
    )

    /**
     * Copied from the recurrence state in showRecurrence and stays null until that first arrives.
     * The period, day and duration handlers, and commit, read this copy.
     */
    private var timetable: Timetable? = null
    private lateinit var locale: Locale
    private lateinit var prefs: SharedPreferences
    private lateinit var dayFormat: DateTimeFormatter
    private lateinit var dayShortFormat: DateTimeFormatter
    private lateinit var dateFormatMedium: DateTimeFormatter
    private lateinit var dateFormatFull: DateTimeFormatter
    /**
     * Chooses which "repeat on day" label a shift timetable shows. A stored preference string that
     * fromValue does not recognise gives null, which falls back to getDefault().
     */
    private lateinit var shiftSchedule: AppSettings.RotationSchedule

    /**
     * A copy of the latest subject list, handed to the subject sheet when it opens.
     */
    private var subjects: MutableList<Subject> = mutableListOf()
    /**
     * Despite its name, this holds the Teacher list that showTeacherPicker passes as the current
     * selection.
     */
    private var plannerSubjects: MutableList<Teacher> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        locale = MyApplication.locale(requireContext())
        prefs = AppSettings.getPreferences(requireContext())
        dayFormat = DateTimeFormatter.ofPattern("EEEE", locale)
        dayShortFormat = DateTimeFormatter.ofPattern("EEE", locale)
        dateFormatMedium = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
        dateFormatFull = DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL)
        shiftSchedule = AppSettings.RotationSchedule
            .fromValue(prefs.getString("timetable_rotation_schedule", "numbered"))
            ?: AppSettings.RotationSchedule.getDefault()
        // The lesson to edit ("entity_id"), or where a new one starts (a tap on an empty slot).
        if (savedInstanceState == null) {
            // Without arguments, an empty bundle makes every key below read its default.
            val args = arguments ?: Bundle()
            // The numeric keys default to -1 and takeIf turns any negative value into null, so an
            // absent slot reaches loadLesson as null. For example, a missing start_time_in_minutes
            // gives -1 and then null, while 0 stays 0. Loading happens only on a first creation,
            // so a recreated fragment keeps the edits already held in the view model.
            viewModel.loadLesson(
                args.getString("entity_id"),
                args.getString("selected_date_id")?.let { LocalDate.parse(it) },
                args.getLong("start_time_in_minutes", -1).takeIf { it >= 0 },
                args.getLong("end_time_in_minutes", -1).takeIf { it >= 0 },
                args.getInt("start_time_in_periods", -1).takeIf { it >= 0 },
                args.getInt("end_time_in_periods", -1).takeIf { it >= 0 }
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = LessonGeneralCommitBinding.inflate(inflater, container, false)
        val view = binding.root

        // Page and card surface levels swap between dark and light mode, so the cards always sit
        // one level apart from the page.
        binding.scrollView.setBackgroundColor(pageColor())
        listOf(
            binding.cvNote, binding.btSubject, binding.btnAddFromExisting, binding.btnColorInner,
            binding.btDay, binding.btnRepeat, binding.btTime, binding.btAddMultiple,
            binding.btnRoom, binding.btnTeachers, binding.btOccurrences, binding.cvNote
        ).forEach { ViewUtils.setBackgroundColor(it, cardColor()) }

        // All error labels start hidden; commit shows the ones that fail and the pickers hide them
        // again.
        binding.errorSubject.visibility = View.GONE
        binding.errorDetails.visibility = View.GONE
        binding.errorTime.visibility = View.GONE
        binding.errorOccurrences.visibility = View.GONE
        binding.tvFooter.visibility = View.GONE

        // Registered on the activity's fragment manager with the view's lifecycle owner, so
        // results sent by the host reach this page only while its view exists. close_activity
        // defaults to true when the sender omits it.
        activity?.supportFragmentManager?.setFragmentResultListener("action_key", viewLifecycleOwner) { _, bundle ->
            val showsCloseActivity = bundle.getBoolean("close_activity", true)
            val action = bundle.getInt("action")
            // Only 0 (create) and 1 (update) start a commit; any other action value is ignored.
            if (action != 0 && action != 1) return@setFragmentResultListener
            hideKeyboard()
            // commit suspends while it waits for the occurrence list and for the save, so it runs
            // in a coroutine.
            lifecycleScope.launch {
                commit(action, showsCloseActivity)
            }
        }

        // The occurrence sheet's check button hands its occurrence here, then the sheet closes.
        activity?.supportFragmentManager?.setFragmentResultListener("add_occurrence_request_key", viewLifecycleOwner) { _, bundle ->
            (bundle.getSerializable("occurrence") as? LessonOccurrence)?.let { viewModel.addOccurrence(it) }
            activity?.supportFragmentManager?.setFragmentResult("dialog_dismiss_key", bundleOf())
        }

        // A picked color goes to the view model, and the getColor observer then repaints the
        // swatch.
        activity?.supportFragmentManager?.setFragmentResultListener("color_key", viewLifecycleOwner) { _, bundle ->
            val color = bundle.getInt("color")
            viewModel.setColor(color)
        }

        // Every request to confirm dismissal gets a positive answer at once, so this page never
        // holds back the host from closing.
        activity?.supportFragmentManager?.setFragmentResultListener(
            "action_flow_start_dismiss_user_confirmation",
            viewLifecycleOwner
        ) { _, _ ->
            activity?.supportFragmentManager?.setFragmentResult(
                "action_flow_positive_dismiss_user_confirmation",
                bundleOf()
            )
        }

        binding.btnDayPicker.setOnClickListener { onDayClick() }
        binding.btnWeekPicker.setOnClickListener { onWeekClick(it) }
        binding.btnDatePicker.setOnClickListener { onDateClick() }
        binding.btnStart.setOnClickListener { onDurationClick() }
        binding.btnEnd.setOnClickListener { onStartClick() }
        binding.btColor.setOnClickListener { onColorClick() }
        binding.btnTeachers.setOnClickListener { onTeachersClick() }
        binding.btnRepeat.setOnClickListener { onRepeatClick() }
        binding.btAddMultiple.setOnClickListener { onOccurrenceClick() }
        binding.btOccurrences.setOnClickListener { onOccurrenceClick() }
        // The switch chooses between a stored subject and a free-typed name. The view model echoes
        // the choice back through showSubjectSelection.
        binding.switchSubject.setOnCheckedChangeListener { _, isSubject -> onSubjectToggle(isSubject) }
        binding.btSubject.setOnLongClickListener { onSubjectLongClick() }
        // Each scroll change is published under "scroll_y_key".
        binding.scrollView.setOnScrollChangeListener(
            NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ -> saveScrollPosition(scrollY) }
        )

        // Puts the initial focus on a dummy view so that no text field starts focused.
        binding.focusDummy.requestFocus()
        // The base paddings are read once, so each insets pass adds to the original values instead
        // of adding to what it added before. For example, a bottom padding of 16 with a keyboard
        // inset of 300 gives 316, and it returns to 16 when the keyboard hides.
        val scrollPaddingLeft = binding.scrollView.paddingLeft
        val scrollPaddingRight = binding.scrollView.paddingRight
        val scrollPaddingBottom = binding.scrollView.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(binding.scrollView) { scrollView, windowInsets ->
            val keyboardInset = windowInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            val systemInset = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            ViewUtils.setPaddingLeft(scrollView, scrollPaddingLeft + systemInset.left)
            ViewUtils.setPaddingRight(scrollView, scrollPaddingRight + systemInset.right)
            // The bottom padding follows only the keyboard inset, while left and right follow the
            // system bars.
            ViewUtils.setPaddingBottom(scrollView, scrollPaddingBottom + keyboardInset)
            // The insets are returned unconsumed, so child views still receive them.
            windowInsets
        }

        observeViewModel()
        return view
    }

    private fun pageColor(): Int = if (context?.isDarkMode() == true) {
        SurfaceColors.SURFACE_0.getColor(requireContext())
    } else {
        SurfaceColors.SURFACE_1.getColor(requireContext())
    }

    private fun cardColor(): Int = if (context?.isDarkMode() == true) {
        SurfaceColors.SURFACE_1.getColor(requireContext())
    } else {
        SurfaceColors.SURFACE_0.getColor(requireContext())
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding here lets the view be collected. The observers and result listeners
        // end with the same view lifecycle.
        _binding = null
    }

    override fun onResume() {
        super.onResume()
        // Each return to this page tells the host to show its commit button and republishes the
        // current scroll offset, so the host has a position even before any scroll.
        activity?.supportFragmentManager?.setFragmentResult("show_commit_button_key", Bundle())
        saveScrollPosition(binding.scrollView.scrollY)
    }

    private fun showPeriodDialog(titleRes: Int, onSelected: (Int) -> Unit) {
        // Without a known timetable no dialog opens.
        val currentTimetable = timetable ?: return
        val periodCount = currentTimetable.periodCount
        // Labels are built for periods 1 to periodCount, and any period whose formatTime returns
        // null is dropped from the list.
        val periods = (1..periodCount).mapNotNull { period ->
            TimeFormatAndTime(
                Timetable.DurationUnit.PERIOD,
                null,
                period
            ).formatTime(requireContext(), locale)
        }
        val dialog = MaterialDialog(requireContext(), bottomSheetStyle(activity))
        dialog.cornerRadius(res = R.dimen.bottom_sheet_corner_radius)
        dialog.title(res = titleRes)
        dialog.negativeButton(res = R.string.label_cancel)
        // List indices start at 0 and periods at 1, so tapping the third row passes period 3 to
        // onSelected.
        dialog.listItems(items = periods) { _, index, _ ->
            if (index < 0 || index >= periodCount) return@listItems
            dialog.dismiss()
            onSelected(index + 1)
        }
        dialog.show()
    }

    /**
     * Times are minutes since midnight in both directions.
     */
    private fun showTimePicker(initialTimeMinutes: Long?, onSelected: (Long) -> Unit) {
        val calendar = Calendar.getInstance().apply {
            clearTimeOfDay()
            if (initialTimeMinutes != null) {
                // For example, 545 minutes gives floor(9.08) = 9 hours and 545 % 60 = 5 minutes,
                // so the picker opens at 09:05. Without an initial time it opens at the calendar's
                // time after clearTimeOfDay.
                val hours = floor(initialTimeMinutes / 60.0).toInt()
                val minutes = (initialTimeMinutes % 60).toInt()
                set(Calendar.HOUR_OF_DAY, hours)
                set(Calendar.MINUTE, minutes)
            }
        }
        val picker = MaterialTimePicker.Builder()
            .setTimeFormat(context?.timePickerFormat() ?: 0)
            .setHour(calendar.get(Calendar.HOUR_OF_DAY))
            .setMinute(calendar.get(Calendar.MINUTE))
            .build()
        // Only the positive button reports a time, so a cancelled picker leaves the value
        // untouched. A pick of 14:30 is returned as 14 * 60 + 30 = 870.
        picker.addOnPositiveButtonClickListener {
            onSelected(picker.hour * 60L + picker.minute)
        }
        picker.show(parentFragmentManager, "TimePickerFragment")
    }

    private fun showTeacherPicker() {
        val baseStyle = bottomSheetStyle(activity)
        val ctx = requireContext()
        // A bottom sheet style is replaced by a fresh bottom sheet with default layout
        val style = if (baseStyle is BottomSheet) {
            BottomSheet()
        } else {
            baseStyle
        }
        // The picker gets the current teacher selection and the current value of
        // getAvailableTeachers, or an empty list if that LiveData has no value yet. Its result
        // goes back through setTeachers.
        val selected = plannerSubjects
        val available = viewModel.getAvailableTeachers().value ?: arrayListOf()
        TeacherPickerDialog
            .createTeacherPicker(ctx, selected, available, style) { result ->
                viewModel.setTeachers(result)
            }
            .show()
    }

    private fun openNortaRia() {
        // The subject list is handed over before show. The sheet lives in this fragment's child
        // manager, so it belongs to this page.
        NortaRiaBottomSheetDialogFragment().run {
            onStateChanged(subjects)
            show(
                this@LessonGeneralCommitFragment.childFragmentManager,
                NortaRiaBottomSheetDialogFragment::class.simpleName
            )
        }
    }

    /**
     * Every observer is tied to the view's lifecycle. A LiveData that already holds a value
     * delivers it on observe, so the form fills at once from the view model's state and again
     * after each view recreation.
     */
    private fun observeViewModel() {
        viewModel.getSubjectList().observe(viewLifecycleOwner) { updateSubjects(it) }
        viewModel.getPlannerSubjects().observe(viewLifecycleOwner) { updatePlannerSubjects(it) }
        viewModel.getLessonName().observe(viewLifecycleOwner) { showLessonName(it) }
        viewModel.getLessonRoom().observe(viewLifecycleOwner) { showLessonRoom(it) }
        viewModel.getLessonNotes().observe(viewLifecycleOwner) { showLessonNotes(it) }
        viewModel.getRecurrenceState().observe(viewLifecycleOwner) { showRecurrence(it) }
        viewModel.getSubjectSelected().observe(viewLifecycleOwner) { showSubjectSelection(it) }
        viewModel.selectedSubject.observe(viewLifecycleOwner) { showSubjectName(it) }
        viewModel.getSummary().observe(viewLifecycleOwner) { showStartTime(it) }
        viewModel.getTimetableKey().observe(viewLifecycleOwner) { showEndTime(it) }
        viewModel.getOccurrenceWithTimetable().observe(viewLifecycleOwner) { showOccurrenceInfo(it) }
        viewModel.getTimetableWithLessons().observe(viewLifecycleOwner) { showOccurrences(it) }
        viewModel.getAvailableTeachers().observe(viewLifecycleOwner) { showTeachers(it) }
        viewModel.getColor().observe(viewLifecycleOwner) { showColor(it) }
    }

    private fun updateSubjects(list: List<Subject>) {
        // A new list is stored, so the copy kept here is not the list object the LiveData handed
        // out.
        subjects = list.toMutableList()
    }

    private fun updatePlannerSubjects(list: List<Teacher>) {
        plannerSubjects = list.toMutableList()
    }

    private fun showLessonName(value: String?) {
        // Each emission replaces whatever the field shows, and a null value leaves it empty.
        binding.etName.setText(value)
    }

    private fun showLessonRoom(value: String?) {
        binding.etRoom.setText(value)
    }

    private fun showLessonNotes(value: String?) {
        binding.etNote.setText(value)
    }

    private fun showRecurrence(holder: TimetableRecurrence?) {
        // A null state is ignored, which keeps the previous timetable and labels.
        val recurrence = holder ?: return
        timetable = recurrence.timetable
        val repeats = recurrence.isRecurring
        val pattern = recurrence.pattern
        // A plain repeating lesson is placed by weekday, while a lesson with a pattern, or one
        // that does not repeat, is placed by a calendar date.
        if (repeats && pattern == null) {
            binding.btnDayPicker.visibility = View.VISIBLE
            binding.btnDatePicker.visibility = View.GONE
        } else {
            binding.btnDayPicker.visibility = View.GONE
            binding.btnDatePicker.visibility = View.VISIBLE
        }
        // The week picker appears only for a repeating, pattern-free lesson in a weekly timetable
        // with more than one week. A two-week timetable shows it; a one-week timetable hides it.
        binding.btnWeekPicker.visibility = if (
            repeats &&
            pattern == null &&
            recurrence.timetable.type == Timetable.Type.WEEKLY &&
            recurrence.timetable.weekCount > 1
        ) View.VISIBLE else View.GONE
        // Collaborative timetables hide the teachers row, and the room card then takes the plain
        // card background instead of the top-card one.
        fun updateMaterialsVisibility() {
            binding.btnTeachers.visibility =
                if (recurrence.timetable is CollaborativeTimetable) View.GONE else View.VISIBLE
            binding.btnRoom.setBackgroundResource(
                if (recurrence.timetable is CollaborativeTimetable) {
                    R.drawable.dr_card_background
                } else {
                    R.drawable.bg_list_card_background_top
                }
            )
        }
        // A pattern's own label wins. When the pattern yields no label, the code falls through to
        // the generic text below.
        if (repeats && pattern != null) {
            val label = pattern.label(requireContext())
            if (label != null) {
                binding.tvRepeat.text = label
                updateMaterialsVisibility()
                return
            }
        }
        binding.tvRepeat.text = if (!repeats) {
            getString(R.string.label_never)
        } else {
            when (recurrence.timetable.type) {
                // For a weekly timetable, weekCount fills the format's placeholder, so a count of
                // 2 gives that format's "every 2 weeks" text.
                Timetable.Type.WEEKLY -> MessageFormat.format(
                    getString(R.string.format_every_n_weeks),
                    recurrence.timetable.weekCount
                )

                // For a shift timetable, the rotation-schedule preference from onCreate chooses
                // between the numbered and lettered day texts.
                Timetable.Type.SHIFT -> getString(
                    when (shiftSchedule) {
                        AppSettings.RotationSchedule.NUMBERED -> R.string.timetable_repeat_on_numbered_day
                        AppSettings.RotationSchedule.LETTERED -> R.string.timetable_repeat_on_lettered_day
                    }
                )
            }
        }
        updateMaterialsVisibility()
    }

    private fun showSubjectSelection(isSubject: Boolean) {
        // Setting the switch to the state it already has fires no change listener, so the round
        // trip through onSubjectToggle stops after one pass.
        binding.switchSubject.isChecked = isSubject
        binding.tvSubject.text = if (isSubject) viewModel.selectedSubject.value?.name.orEmpty() else ""
        // Subject mode hides the name field and the color button and makes the subject row
        // clickable. Name mode does the reverse and removes the row's click listener.
        binding.etName.visibility = if (isSubject) View.GONE else View.VISIBLE
        binding.ivSubjectArrow.visibility = if (isSubject) View.VISIBLE else View.INVISIBLE
        binding.btColor.visibility = if (isSubject) View.GONE else View.VISIBLE
        binding.layoutSubject.visibility = if (isSubject) View.VISIBLE else View.GONE
        binding.btSubject.setOnClickListener(if (isSubject) { _: View -> onSubjectClick() } else null)
    }

    private fun showSubjectName(value: Subject?) {
        // The subject name is shown only in subject mode. Choosing a subject also clears its error
        // label.
        if (viewModel.getSubjectSelected().value == true) {
            binding.tvSubject.text = value?.name.orEmpty()
            binding.errorSubject.visibility = View.GONE
        }
    }

    private fun showStartTime(value: TimeFormatAndTime) {
        // When formatTime gives null, the placeholder label is shown instead.
        binding.tvStart.text = value.formatTime(requireContext(), locale) ?: getString(R.string.label_start)
    }

    private fun showEndTime(value: TimeFormatAndTime) {
        binding.tvEnd.text = value.formatTime(requireContext(), locale) ?: getString(R.string.label_end)
    }

    private fun showOccurrenceInfo(value: TimetableAndOccurrence?) {
        val currentTimetable = value?.timetable
        val occurrence = value?.occurrence
        val notSet = getString(R.string.timetable_time_not_set)
        when (currentTimetable?.type) {
            Timetable.Type.WEEKLY -> {
                // Weekly timetables show the weekday of the occurrence date, capitalized.
                binding.tvDay.text = occurrence?.date?.let { dayFormat.format(it).capitalized() } ?: notSet
                binding.tvWeek.text = occurrence?.let {
                    val index = it.slotIndex
                    // A negative slot index means no week is chosen and shows the "not set" text.
                    // Otherwise a non-blank custom week name wins over the generated week label.
                    if (index < 0) null else {
                        currentTimetable.weekNames[index]?.takeIf { name ->
                            !name.isBlank()
                        } ?: TimetableUtils.formatWeekLabel(
                            requireContext(),
                            index,
                            currentTimetable.weekCount
                        )
                    }
                } ?: notSet
            }

            Timetable.Type.SHIFT -> {
                binding.tvDay.text = occurrence?.let {
                    // Shift timetables show a rotation day label, or "not set" when shiftIndex is
                    // negative. They have no week, so the week text is always "not set".
                    if (it.shiftIndex < 0) null else {
                        getString(
                            R.string.timetable_day_format,
                            TimetableUtils.formatRotationLabel(it.shiftIndex, requireContext())
                        )
                    }
                } ?: notSet
                binding.tvWeek.text = notSet
            }

            else -> {
                binding.tvDay.text = notSet
                binding.tvWeek.text = notSet
            }
        }
        // The medium-style date is shown for every timetable type, or "not set" when there is no
        // occurrence date.
        binding.tvDate.text = occurrence?.date?.let { dateFormatMedium.format(it) } ?: notSet
    }

    private fun showOccurrences(value: TimetableAndOccurrences) {
        val currentTimetable = value.timetable
        val occurrences = value.occurrences ?: emptyList()
        binding.tvOccurrencesCount.text = occurrences.size.toString()
        // Each occurrence becomes a rotation day label for shift timetables or a short weekday
        // otherwise. distinct() drops repeats, so three occurrences on Mon, Mon and Wed show "Mon,
        // Wed" beside a count of 3.
        binding.tvOccurrences.text = occurrences
            .mapNotNull { occurrence ->
                if (currentTimetable?.type == Timetable.Type.SHIFT) {
                    // Shift occurrences without a day (negative shiftIndex) are left out of the
                    // summary, but they still count in the total.
                    if (occurrence.shiftIndex < 0) return@mapNotNull null
                    getString(
                        R.string.timetable_day_format,
                        TimetableUtils.formatRotationLabel(occurrence.shiftIndex, requireContext())
                    )
                } else {
                    dayShortFormat.format(occurrence.date).capitalized()
                }
            }
            .distinct()
            .joinToString(", ")
        binding.tvOccurrences.visibility =
            if (binding.tvOccurrences.text.isNullOrEmpty()) View.GONE else View.VISIBLE
        // Zero or one occurrence shows the single-occurrence editor. Two or more hide it and show
        // the occurrence list button instead.
        binding.layoutSingleOccurrence.visibility = if (occurrences.size > 1) View.GONE else View.VISIBLE
        binding.btOccurrences.visibility = if (occurrences.size <= 1) View.GONE else View.VISIBLE
    }

    private fun showTeachers(value: List<Teacher>?) {
        // isNotEmpty() checks the text built so far, so ", " goes before every name except the
        // first. A null list gives empty text.
        val formatted = buildString {
            value?.forEach { teacher ->
                if (isNotEmpty()) {
                    append(", ")
                }
                append(teacher.name)
            }
        }
        binding.tvTeachers.text = formatted
    }

    private fun showColor(value: Int?) {
        // Dark gray stands in when the lesson has no color.
        binding.viewColor.background = CircleColorDrawable(
            value ?: Color.DKGRAY
        )
    }

    private fun onColorClick() {
        // The current color, which may be null, goes to showDialog.
        showDialog(viewModel.getColor().value)
    }

    private fun onDayClick() {
        // Shift timetables pick a rotation day instead of a weekday.
        if (timetable?.type == Timetable.Type.SHIFT) {
            val currentTimetable = timetable
            if (currentTimetable != null) {
                val dayCount = currentTimetable.shiftLength
                MaterialDialog(requireContext(), bottomSheetStyle(activity)).run {
                    cornerRadius(res = R.dimen.bottom_sheet_corner_radius)
                    title(res = R.string.timetable_rotation_day)
                    // Labels cover days 0 to shiftLength - 1. The chosen 0-based index goes to
                    // setFirstOccurrenceRepeatCount, and the bound check ignores any index outside
                    // that range.
                    val labels = (0 until dayCount).map { index ->
                        getString(
                            R.string.timetable_day_format,
                            TimetableUtils.formatRotationLabel(index, context)
                        )
                    }
                    listItems(items = labels) { _, index, _ ->
                        if (index < 0 || index >= dayCount) return@listItems
                        viewModel.setFirstOccurrenceRepeatCount(index)
                    }
                    show()
                }
            }
            return
        }
        // DayOfWeek.entries runs Monday to Sunday, so a list index maps straight to a weekday.
        val days = DayOfWeek.entries.toTypedArray()
        val labels = days.map { it.getDisplayName(TextStyle.FULL, locale).capitalized() }
        MaterialDialog(requireContext(), bottomSheetStyle(activity)).run {
            cornerRadius(res = R.dimen.bottom_sheet_corner_radius)
            title(res = R.string.timetable_add_day_dialog_title)
            listItems(items = labels) { _, index, _ ->
                if (index < 0 || index >= days.size) return@listItems
                // TemporalAdjusters.next always moves strictly forward. If today is Wednesday,
                // picking Friday gives the date two days ahead, and picking Wednesday gives the
                // date a week ahead, never today.
                viewModel.alignOccurrenceDate(
                    LocalDate.now().with(TemporalAdjusters.next(days[index]))
                )
            }
            show()
        }
    }

    private fun onDurationClick() {
        val currentTimetable = timetable
        // Period timetables pick a period number; other timetables pick a clock time in minutes.
        // Either pick hides the time error.
        if (currentTimetable?.durationUnit == Timetable.DurationUnit.PERIOD) {
            showPeriodDialog(R.string.timetable_add_start_dialog_hint) {
                viewModel.setOccurrenceDuration(it)
                binding.errorTime.visibility = View.GONE
            }
            return
        }
        // The clock picker opens at getFirstOccurrenceStart's value, and its result goes to
        // setOccurrenceEndMillis.
        showTimePicker(viewModel.getFirstOccurrenceStart().value) {
            viewModel.setOccurrenceEndMillis(it)
            binding.errorTime.visibility = View.GONE
        }
    }

    private fun onSubjectClick() {
        openNortaRia()
    }

    private fun saveScrollPosition(y: Int) {
        val data = bundleOf(
            "y" to y
        )
        activity?.supportFragmentManager?.setFragmentResult("scroll_y_key", data)
    }

    private fun onStartClick() {
        val currentTimetable = timetable
        // This has the same split as onDurationClick: a period number goes to
        // setFirstOccurrenceOffset, and a clock time goes to setFirstOccurrenceStart.
        if (currentTimetable?.durationUnit == Timetable.DurationUnit.PERIOD) {
            showPeriodDialog(R.string.timetable_add_end_dialog_hint) {
                viewModel.setFirstOccurrenceOffset(it)
                binding.errorTime.visibility = View.GONE
            }
            return
        }
        // The clock picker opens at the value of getFirstOccurrenceId.
        showTimePicker(viewModel.getFirstOccurrenceId().value) {
            viewModel.setFirstOccurrenceStart(it)
            binding.errorTime.visibility = View.GONE
        }
    }

    private fun onDateClick() {
        // Without a first occurrence the picker opens on today's date.
        val date = viewModel.getFirstOccurrence().value?.date ?: LocalDate.now()
        val picker = MaterialDatePicker.Builder.datePicker()
            .setSelection(date.toEpochMillis())
            .build()
        picker.addOnPositiveButtonClickListener { onDatePicked(it) }
        picker.show(parentFragmentManager, "DatePickerFragment")
    }

    private fun onDatePicked(selected: Long) {
        // MaterialDatePicker reports the chosen day as UTC milliseconds. Reading them through a
        // UTC calendar keeps the same day, whereas a zone west of UTC would land on the previous
        // day.
        val picked = utcCalendar().apply {
            timeInMillis = selected
        }
        viewModel.setFirstOccurrenceDate(picked.toLocalDate())
    }

    private fun onWeekClick(view: View) {
        // This reads the view model's timetable directly instead of the field copied in
        // showRecurrence. With no timetable loaded, nothing opens.
        val currentTimetable = viewModel.timetable.value ?: return
        val itemsCount = currentTimetable.weekCount
        // Labels follow the same rule as the week text in showOccurrenceInfo. For a three-week
        // timetable, rows 0 to 2 pass ordinals 0 to 2.
        val labels = (0 until currentTimetable.weekCount).map {
            currentTimetable.weekNames[it]?.takeIf { name ->
                !name.isBlank()
            } ?: TimetableUtils.formatWeekLabel(view.context, it, currentTimetable.weekCount)
        }
        MaterialDialog(requireContext(), bottomSheetStyle(activity)).run {
            cornerRadius(res = R.dimen.bottom_sheet_corner_radius)
            title(
                text = getString(R.string.timetable_dialog_title_pick_week)
            )
            listItems(items = labels) { _, index, _ ->
                if (index < 0 || index >= itemsCount) return@listItems
                dismiss()
                viewModel.setOccurrenceOrdinal(index)
            }
            show()
        }
    }

    private fun onTeachersClick() {
        showTeacherPicker()
    }

    private fun onSubjectToggle(isSubject: Boolean) {
        viewModel.setSubjectSelected(isSubject)
        // Switching modes clears the subject error, because the requirement changes between a
        // subject and a typed name.
        binding.errorSubject.visibility = View.GONE
    }

    /**
     * Returning true consumes the long press, so no click follows it.
     */
    private fun onSubjectLongClick(): Boolean {
        viewModel.clearSubjectSelection()
        return true
    }

    private fun onRepeatClick() {
        // The repeat page is the occurrence sheet's, here on a copy of the first occurrence; the
        // sheet's check puts it back in its place.
        val first = viewModel.getOccurrences().value?.firstOrNull() ?: return
        val sheet = LessonOccurrenceBottomSheetFragment()
        // showNow attaches the sheet synchronously, so its child manager and sheetContent exist
        // before the occurrence is passed in and the navigation below runs. If the fragment or its
        // nav controller is not found, navigation is skipped.
        sheet.showNow(childFragmentManager, LessonOccurrenceBottomSheetFragment::class.simpleName)
        sheet.showOccurrence(LessonOccurrence(first))
        sheet.childFragmentManager.findFragmentById(R.id.sheetContent)?.findNavController()
            ?.navigate(R.id.action_general_to_repeat)
    }

    private fun onOccurrenceClick() {
        // The sheet hosts the occurrence page itself; it starts on a new occurrence.
        val sheet = LessonOccurrenceBottomSheetFragment()
        // showNow attaches the sheet synchronously, so refreshData runs on a sheet that is already
        // shown.
        sheet.showNow(childFragmentManager, LessonOccurrenceBottomSheetFragment::class.simpleName)
        sheet.refreshData()
    }

    private fun navigateSafely(actionId: Int, logMessage: String) {
        try {
            findNavController().navigate(actionId)
        } catch (e: Exception) {
            Log.e("LessonCommitFrag", logMessage, e)
        }
    }

    private suspend fun commit(action: Int, showsCloseActivity: Boolean) {
        // Every failed check adds a message and shows its label. The toast shows only the first
        // message, but all failing labels stay visible. For example, a blank name together with no
        // occurrences shows both labels and one "fill required fields" toast.
        val errors = mutableListOf<Int>()
        val isSubject = viewModel.getSubjectSelected().value == true
        val currentTimetable = timetable
        // A missing timetable and a missing duration unit each add the generic error, so a null
        // timetable adds it twice.
        if (currentTimetable == null) {
            errors.add(R.string.message_error)
        }
        val durationUnit = currentTimetable?.durationUnit
        if (durationUnit == null) {
            errors.add(R.string.message_error)
        }
        val subject = viewModel.selectedSubject.value
        // Exactly one of the two name checks applies: a chosen subject in subject mode, or a
        // non-blank typed name otherwise.
        if (isSubject && subject == null) {
            binding.errorSubject.visibility = View.VISIBLE
            errors.add(R.string.error_fill_required_fields)
        }
        val customName = binding.etName.text.toString()
        if (!isSubject && customName.isBlank()) {
            binding.errorSubject.visibility = View.VISIBLE
            errors.add(R.string.error_fill_required_fields)
        }

        // This suspends until the occurrence LiveData holds a value, and then uses that first
        // value. A null list counts as empty.
        val occurrences = viewModel.getOccurrences().asFlow().first()
            .orEmpty()
            .map { occurrence ->
                LessonOccurrence(occurrence).apply {
                    if (currentTimetable?.type == Timetable.Type.WEEKLY) {
                        slotIndex = slotIndex.coerceAtLeast(0)
                    }
                }
            }
            .toMutableList()
        if (occurrences.isEmpty()) {
            binding.errorOccurrences.visibility = View.VISIBLE
            errors.add(R.string.error_fill_required_fields)
        }
        // Every occurrence must lie within the timetable. A single one outside it fails the whole
        // commit.
        if (currentTimetable != null && occurrences.isNotEmpty() && !occurrences.all { occurrence ->
                occurrence.isWithin(currentTimetable)
            }) {
            binding.errorOccurrences.visibility = View.VISIBLE
            errors.add(R.string.error_fill_required_fields)
        }

        // Only the first occurrence is validated for its times.
        val first = if (currentTimetable != null) occurrences.firstOrNull() else null
        when (val issue = if (currentTimetable != null && first != null) {
            first.validate(currentTimetable)
        } else {
            null
        }) {
            null -> Unit
            // Missing times count as unfilled fields, out-of-range times get the generic error,
            // and an end before the start gets the invalid-time message.
            LessonOccurrence.OccurrenceIssue.START_MISSING,
            LessonOccurrence.OccurrenceIssue.END_MISSING -> {
                binding.errorTime.visibility = View.VISIBLE
                errors.add(R.string.error_fill_required_fields)
            }

            LessonOccurrence.OccurrenceIssue.START_OUT_OF_BOUNDS,
            LessonOccurrence.OccurrenceIssue.END_OUT_OF_BOUNDS -> {
                binding.errorTime.visibility = View.VISIBLE
                errors.add(R.string.message_error)
            }

            LessonOccurrence.OccurrenceIssue.END_BEFORE_START -> {
                binding.errorTime.visibility = View.VISIBLE
                errors.add(R.string.timetable_add_error_time_invalid)
            }
        }

        // Any error stops the commit before anything is saved.
        if (errors.isNotEmpty()) {
            Toast.makeText(requireContext(), errors[0], Toast.LENGTH_SHORT).show()
            return
        }

        // A new lesson gets a random id, an update keeps the edited lesson's. Exactly one of subject
        // and custom name is stored, depending on the switch.
        val lesson = Lesson(
            if (action == 1) viewModel.lessonId ?: UUID.randomUUID().toString() else UUID.randomUUID().toString(),
            currentTimetable,
            if (isSubject) subject else null,
            if (isSubject) null else customName,
            viewModel.getColor().value,
            binding.etRoom.text.toString(),
            binding.etNote.text.toString(),
            viewModel.getAvailableTeachers().value.orEmpty(),
            occurrences,
            LocalDateTime.now()
        )

        // Action 1 updates the lesson; every other value creates a new one.
        val success = if (action != 1) {
            viewModel.createLessonAsync(lesson)
        } else {
            viewModel.updateLessonAsync(lesson)
        }
        // A failed save leaves the page open with the form unchanged.
        if (!success) {
            Toast.makeText(activity, R.string.general_diary_error, Toast.LENGTH_SHORT).show()
            return
        }

        // After a successful save, the enclosing DialogFragment three parents up is dismissed if
        // one exists there. The activity closes only when close_activity was true or absent.
        initializeApplication()
        (parentFragment?.parentFragment?.parentFragment as? DialogFragment)?.dismiss()
        if (showsCloseActivity) {
            activity?.finish()
        }
    }

    companion object
}
