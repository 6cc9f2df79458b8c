package attendanceentry

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.elevation.SurfaceColors
import com.google.android.material.timepicker.MaterialTimePicker
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.presentation.commit.fragment.BaseCommitFragment
import zalbevik.android.gradehelper.utilities.MyApplication
import databinding.AttendanceEntryBinding
import app.commit.dialogs.NoteBottomSheetDialogFragment
import app.livedata.DateFormatting
import kotlinx.coroutines.launch
import padding.ViewPadding
import padding.ViewPaddings
import app.planner.storage.Attendance
import util.ext.ViewUtils
import util.ext.isDarkMode
import util.ext.is24HourFormat as timePickerFormat
import util.ext.toEpochMillis
import util.ext.toLocalDate
import util.ext.utcCalendar
import app.viewmodel.AttendanceViewModel
import app.viewmodel.AttendanceViewModelFactory
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.UUID

class AttendanceEntryFragment : BaseCommitFragment() {

    private var binding: AttendanceEntryBinding? = null
    private val viewModel: AttendanceViewModel by viewModels { createViewModelFactory() }
    private lateinit var dateFormat: DateTimeFormatter
    private lateinit var hourFormat: DateTimeFormatter
    /**
     * Dark and light mode swap the two surface levels so the buttons keep contrast against the
     * scroll view.
     */
    private val cardColor get() = if (context?.isDarkMode() == true) SurfaceColors.SURFACE_0.getColor(requireContext()) else SurfaceColors.SURFACE_1.getColor(requireContext())
    private val backgroundColor get() = if (context?.isDarkMode() == true) SurfaceColors.SURFACE_1.getColor(requireContext()) else SurfaceColors.SURFACE_0.getColor(requireContext())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initFormatters()
        // Both listeners use this fragment as lifecycle owner, so they are removed when it is
        // destroyed. Registering in onCreate means they survive view recreation.
        registerResultListeners()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = AttendanceEntryBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    /**
     * Clearing the binding releases the destroyed view hierarchy. Any binding!! access after this
     * point throws.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupViews()
        setClickListeners()
        setupInsets()
        observeViewModel()
    }

    private fun createViewModelFactory(): AttendanceViewModelFactory {
        val application = requireActivity().application
        val plannerRepository = (activity?.application as MyApplication).plannerRepository
        val attendanceRepository = (activity?.application as MyApplication).attendanceRepository
        return AttendanceViewModelFactory(application, plannerRepository, attendanceRepository)
    }

    private fun setupInsets() {
        // The padding is captured once, so every inset dispatch adds to the original values
        // instead of piling onto the previous result.
        val initialPadding = ViewPaddings.of(binding!!.scrollView)

        ViewCompat.setOnApplyWindowInsetsListener(binding!!.scrollView) { v: View, insets: WindowInsetsCompat ->
            applyInsets(initialPadding, v, insets)
        }
    }

    private fun applyInsets(
        initialPaddings: ViewPadding,
        v: View,
        insets: WindowInsetsCompat
    ): WindowInsetsCompat {
        val imeInset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
        val leftInset = insets.getInsets(WindowInsetsCompat.Type.displayCutout()).left
        val rightInset = insets.getInsets(WindowInsetsCompat.Type.displayCutout()).right

        ViewUtils.setPaddingLeft(v, initialPaddings.left + leftInset)
        ViewUtils.setPaddingRight(v, initialPaddings.right + rightInset)
        ViewUtils.setPaddingBottom(v, initialPaddings.bottom + imeInset)

        // The insets are returned unconsumed so child views still receive them.
        return insets
    }

    private fun submitAttendance(type: Int, closeActivity: Boolean) {
        hideKeyboard()
        val errors = validateFields()
        if (errors.isNotEmpty()) {
            // Only the first message is shown, since every error uses the same string. Each
            // missing field still gets its own error icon.
            Toast.makeText(activity, errors[0], Toast.LENGTH_SHORT).show()
            return
        }

        // This null path is reached only when category or date is null, which validateFields
        // already rejects. It shows the error toast and leaves the screen open.
        val attendance = buildEntry() ?: return finishWithResult(false, false)
        lifecycleScope.launch {
            // Action 1 saves and any other value adds. handleActionResult only ever passes 0 or 1.
            val success = when (type) {
                1 -> viewModel.saveAttendance(attendance)
                else -> viewModel.addAttendance(attendance)
            }
            finishWithResult(success, closeActivity)
        }
    }

    private fun buildEntry(): Attendance? {
        // A new random id is generated on every call, for both the save path and the add path.
        val id = UUID.randomUUID().toString()
        val category = viewModel.getCategoryLiveData().value ?: return null
        val date = viewModel.getDateLiveData().value ?: return null
        // A missing time is stored as midnight. validateFields lets the time be empty only for
        // ABSENT, so only absent entries reach this fallback.
        val time = viewModel.getTimeLiveData().value ?: LocalTime.MIN
        val dateTime = LocalDateTime.of(date, time)
        // Excused is read from the switch rather than excusedLiveData, so a toggle the observer
        // never saw still counts.
        val excused = binding!!.switchExcused.isChecked
        val remarks = viewModel.getRemarksLiveData().value
        return Attendance(id, null, category, dateTime, excused, remarks)
    }

    private fun finishWithResult(isOk: Boolean, closeActivity: Boolean) {
        if (isOk) {
            (parentFragment as? DialogFragment)?.dismiss()
            if (closeActivity) activity?.finish()
        } else {
            Toast.makeText(context, R.string.general_diary_error, Toast.LENGTH_SHORT).show()
        }
    }

    private fun initFormatters() {
        val locale = MyApplication.getLocale(requireContext())
        dateFormat = DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL).withLocale(locale)
        hourFormat = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale)

        // When an "entity_id" argument is present, the existing entry is loaded for editing.
        // Without it the form starts empty.
        arguments?.let {
            val id = it.getString("entity_id")
            if (id != null) {
                viewModel.loadAttendance(id)
            }
        }
    }

    private fun observeViewModel() {
        viewModel.getCategoryLiveData().observe(viewLifecycleOwner) { bindCategory(it) }
        viewModel.getDateLiveData().observe(viewLifecycleOwner) { bindDate(it) }
        viewModel.getTimeLiveData().observe(viewLifecycleOwner) { bindTime(it) }
        viewModel.getExcusedLiveData().observe(viewLifecycleOwner) { bindSwitch(it) }
        viewModel.getRemarksLiveData().observe(viewLifecycleOwner) { bindRemarks(it) }
    }

    private fun bindCategory(category: Attendance.AttendanceCategory) {
        binding!!.tvCategory.setText(category.labelRes)
        // Picking a value clears the error icon that validateFields may have shown. bindDate and
        // bindTime do the same.
        binding!!.ivCategoryError.visibility = View.GONE

        // ABSENT hides the time row, so the date button switches to the standalone card background
        // in place of the top-of-list one.
        val isAbsent = category == Attendance.AttendanceCategory.ABSENT
        binding!!.btnTime.visibility = if (isAbsent) View.GONE else View.VISIBLE

        binding!!.btnDate.setBackgroundResource(
            if (isAbsent) R.drawable.dr_card_background
            else R.drawable.bg_list_card_background_top
        )
    }

    private fun bindDate(date: LocalDate) {
        binding!!.tvDate.setText(DateFormatting.formatLabel(dateFormat.format(date), false, true))
        binding!!.ivDateError.visibility = View.GONE
    }

    private fun bindTime(time: LocalTime) {
        binding!!.tvTime.setText(hourFormat.format(time))
        binding!!.ivTimeError.visibility = View.GONE
    }

    private fun bindSwitch(excused: Boolean) {
        binding!!.switchExcused.isChecked = excused
    }

    private fun bindRemarks(remarks: String?) {
        binding!!.btnRemarks.setText(remarks)
    }

    private fun setClickListeners() {
        binding!!.btnTime.setOnClickListener { v: View? -> showTimePicker() }
        binding!!.btnDate.setOnClickListener { v: View? -> showDatePicker() }
        binding!!.btnCategory.setOnClickListener { showCategoryPicker() }
        binding!!.btnRemarks.setOnClickListener { v: View? -> showRemarksDialog() }
    }

    private fun registerResultListeners() {
        activity?.supportFragmentManager?.let { fm ->
            fm.setFragmentResultListener("action_key", this) { requestKey, bundle ->
                handleActionResult(requestKey, bundle)
            }
        }

        activity?.supportFragmentManager?.let { fm ->
            fm.setFragmentResultListener("NoteBottomSheetDialogFragment:ACTION_NOTE_SUBMITTED", this) { requestKey, result ->
                handleNoteResult(requestKey, result)
            }
        }
    }

    private fun handleActionResult(requestKey: String, bundle: Bundle) {
        // If the caller omits "close_activity", the activity is finished after a successful
        // submit.
        val closeActivity = bundle.getBoolean("close_activity", true)
        val actionType = bundle.getInt("action")
        when (actionType) {
            0 -> submitAttendance(0, closeActivity)
            1 -> submitAttendance(1, closeActivity)
        }
    }

    private fun handleNoteResult(requestKey: String, bundle: Bundle) {
        // A null note is ignored, while an empty string still replaces the current remarks.
        bundle.getString("NoteBottomSheetDialogFragment:RESULT_KEY_NOTE")?.let {
            viewModel.setRemarks(it)
        }
    }

    private fun setupViews() {
        binding!!.scrollView.setBackgroundColor(cardColor)
        ViewUtils.setBackgroundTint(binding!!.btnDate, backgroundColor)
        ViewUtils.setBackgroundTint(binding!!.btnTime, backgroundColor)
        ViewUtils.setBackgroundTint(binding!!.btnCategory, backgroundColor)
        ViewUtils.setBackgroundTint(binding!!.btnExcuse, backgroundColor)
        ViewUtils.setBackgroundTint(binding!!.btnRemarks, backgroundColor)
        binding!!.ivDateError.visibility = View.GONE
        binding!!.ivTimeError.visibility = View.GONE
        binding!!.ivCategoryError.visibility = View.GONE

        binding!!.scrollView.setOnScrollChangeListener(View.OnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
            onScrollChanged(v, scrollX, scrollY, oldScrollX, oldScrollY)
        })
    }

    // Reports the vertical scroll offset to the host activity
    private fun onScrollChanged(
        v: View?,
        scrollX: Int,
        scrollY: Int,
        oldScrollX: Int,
        oldScrollY: Int
    ) {
        // Every scroll change posts the current offset under "scroll_y_key", which replaces any
        // earlier result for that key.
        val bundle = bundleOf("y" to scrollY)
        activity?.also { parent ->
            parent.supportFragmentManager?.setFragmentResult("scroll_y_key", bundle)
        }
    }

    private fun showCategoryPicker() {
        val sheet = CategorySelectionBottomSheet()
        sheet.show(childFragmentManager, "CategorySelectionBottomSheet")
    }

    private fun showDatePicker() {
        // With no date chosen yet, the picker opens on today.
        val date = viewModel.getDateLiveData().value ?: LocalDate.now()
        val datePicker =
                MaterialDatePicker.Builder
                    .datePicker()
                    .setSelection(date.toEpochMillis())
                    .build()

        datePicker.addOnPositiveButtonClickListener { applyDateSelection(it) }
        datePicker.show(parentFragmentManager, "DatePickerFragment")
    }

    private fun applyDateSelection(selection: Long) {
        // MaterialDatePicker reports its selection as UTC midnight millis. Reading it through a
        // UTC calendar keeps the picked day in time zones behind UTC.
        val calendar = utcCalendar().apply { timeInMillis = selection }
        val date = calendar.toLocalDate()
        viewModel.setDate(date)
    }

    private fun showTimePicker() {
        // With no time chosen yet, the picker opens on the current time.
        val currentTime = viewModel.getTimeLiveData().value ?: LocalTime.now()
        val picker =
                MaterialTimePicker.Builder()
                    .setTimeFormat(context?.timePickerFormat() ?: 0)
                    .setHour(currentTime.hour)
                    .setMinute(currentTime.minute)
                    .build()
        picker.addOnPositiveButtonClickListener { applyTimeSelection(picker, it) }
        picker.show(parentFragmentManager, "TimePickerFragment")
    }

    private fun applyTimeSelection(picker: MaterialTimePicker, it: View?) {
        viewModel.setTime(LocalTime.of(picker.hour, picker.minute))
    }

    private fun showRemarksDialog() {
        val note = viewModel.getRemarksLiveData().value
        val hint = getString(R.string.attendance_hint_add_remarks)
        val args =
                bundleOf(
                        "NoteBottomSheetDialogFragment:ARGUMENT_NOTE" to note,
                        "NoteBottomSheetDialogFragment:ARGUMENT_HINT" to hint
                )
        val bottomSheetDialog = NoteBottomSheetDialogFragment()
        bottomSheetDialog.arguments = args
        bottomSheetDialog.show(
            childFragmentManager,
            NoteBottomSheetDialogFragment::class.simpleName
        )
    }

    private fun validateFields(): MutableList<Int> {
        val emptyFieldError = R.string.error_fill_required_fields
        val errors = mutableListOf<Int>()
        val category = viewModel.getCategoryLiveData().value
        if (category == null) {
            errors.add(emptyFieldError)
            binding!!.ivCategoryError.visibility = View.VISIBLE
        }
        if (viewModel.getDateLiveData().value == null) {
            errors.add(emptyFieldError)
            binding!!.ivDateError.visibility = View.VISIBLE
        }
        // The time is required unless the category is ABSENT. A null category also counts as not
        // ABSENT, so it adds a second error here.
        if (viewModel.getTimeLiveData().value == null && category != Attendance.AttendanceCategory.ABSENT) {
            errors.add(emptyFieldError)
            binding!!.ivTimeError.visibility = View.VISIBLE
        }
        return errors
    }

    companion object
}
