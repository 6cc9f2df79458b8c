/*
 * Hosts the form for entering one grade: text fields for the grade and weight, plus pickers for
 * subject, term, category, date and note, all backed by GradeEditViewModel. Picker choices come
 * back through callbacks or through fragment results on the activity's fragment manager. They land
 * in view-model LiveData, and the bind functions render them and clear the matching error icon.
 * Saving starts only from an "action_key" fragment result: the inputs are validated, a Grade is
 * built and handed to the view model in a coroutine. The grading system is read in onCreate and
 * again in onResume, and it drives both grade parsing and the grade field's keyboard.
 */
package app.marks

import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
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
import com.afollestad.materialdialogs.LayoutMode
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.bottomsheets.BottomSheet
import com.afollestad.materialdialogs.checkbox.checkBoxPrompt
import com.afollestad.materialdialogs.checkbox.isCheckPromptChecked
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.elevation.SurfaceColors
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.presentation.commit.fragment.BaseCommitFragment
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.realm.Term
import zalbevik.android.gradehelper.utilities.MyApplication
import zalbevik.android.gradehelper.utilities.gradehelper.GradeColors
import zalbevik.android.gradehelper.utilities.gradehelper.GradingSystemChooserActivity
import app.viewmodel.GradeEditViewModel
import app.viewmodel.PlannerViewModelFactory4 as GradeEditViewModelFactory
import app.planner.storage.Grade
import app.commit.dialogs.NoteBottomSheetDialogFragment
import app.nortaria.SubjectPickerBottomSheetFragment
import app.dialog.DialogStatePrefs
import app.livedata.DateFormatting
import util.ext.InitialPadding as ScrollPadding
import util.ext.recordInitialPadding as recordScrollPadding
import app.info.InfoDialogs
import app.databinding.AddMarkBinding
import util.ext.isDarkMode
import util.ext.setBackgroundTint
import util.ext.toEpochMillis
import util.ext.toLocalDate
import util.ext.utcCalendar
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import java.util.UUID

class AddMarkFragment : BaseCommitFragment() {

    /**
     * The factory lambda runs lazily on first access, which here is readArguments during onCreate,
     * so the application and its repositories are already available.
     */
    private val viewModel: GradeEditViewModel by viewModels { createViewModelFactory() }

    private var _binding: AddMarkBinding? = null
    /**
     * Only valid between onCreateView and onDestroyView; accessing it outside that window throws
     * because _binding is null.
     */
    private val binding get() = _binding!!

    /**
     * Null until subjectsLiveData first emits; showNortaRia substitutes an empty list until then.
     */
    private var selectedCategories: List<Subject>? = null

    private lateinit var locale: Locale
    /**
     * Null means no grading system is configured, in which case validateInputs skips the parse
     * check.
     */
    private var gradingSystem: GradeColors? = null

    companion object {
        private const val GONE_VISIBILITY = View.GONE

        /**
         * These are the values expected under the "action" key of the "action_key" fragment
         * result; any other value is ignored.
         */
        private const val MARK_MODE_ADD = 0
        private const val MARK_MODE_LOAD = 1
    }

    private fun createViewModelFactory(): GradeEditViewModelFactory {
        val application = requireActivity().application
        // Assumes the application object is MyApplication; the cast throws otherwise.
        val gradeStore = (activity?.application as MyApplication).plannerRepository
        val gradeRepository = (activity?.application as MyApplication).gradeRepository
        val subjectRepository = (activity?.application as MyApplication).subjectRepository
        val termStore = (activity?.application as MyApplication).termRepository
        return GradeEditViewModelFactory(
            application,
            gradeStore,
            gradeRepository,
            subjectRepository,
            termStore
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must come before readArguments only in the sense that locale and gradingSystem are set
        // here, before any LiveData emission can reach bindDate or bindGrade.
        initGradingSystems()
        readArguments()
        // Listeners are registered with this fragment as lifecycle owner, so results arrive only
        // while it is started and are dropped when it is destroyed.
        registerResultListeners()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = AddMarkBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onResume() {
        super.onResume()

        // Re-read on every resume so a change made in GradingSystemChooserActivity (opened from
        // the settings button or the hint sheet) applies to parsing and the keyboard on return.
        gradingSystem = MyApplication.getGradingSystem(requireContext())
        configureInputType()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupViews()
        setupClickListeners()
        setupScrollInsets()

        observeViewModel()
    }

    /**
     * The two surface getters swap levels between dark and light mode, so the scroll background
     * and the button tint always contrast: dark uses SURFACE_0 behind SURFACE_1, light the
     * reverse.
     */
    private fun getPrimarySurface(): Int = if (context?.isDarkMode() == true)
            SurfaceColors.SURFACE_0.getColor(requireContext())
        else
            SurfaceColors.SURFACE_1.getColor(requireContext())

    private fun getSecondarySurface(): Int = if (context?.isDarkMode() == true)
            SurfaceColors.SURFACE_1.getColor(requireContext())
        else
            SurfaceColors.SURFACE_0.getColor(requireContext())

    private fun setupViews() {
        binding.scrollView.setBackgroundColor(getPrimarySurface())

        binding.btnGrade.setBackgroundTint(getSecondarySurface())
        binding.btnSubject.setBackgroundTint(getSecondarySurface())
        binding.btnDate.setBackgroundTint(getSecondarySurface())
        binding.btnTerm.setBackgroundTint(getSecondarySurface())
        binding.btnCategory.setBackgroundTint(getSecondarySurface())
        binding.btnSettings.setBackgroundTint(getSecondarySurface())
        binding.btnWeight.setBackgroundTint(getSecondarySurface())
        binding.btnNote.setBackgroundTint(getSecondarySurface())

        binding.ivGradeError.visibility = GONE_VISIBILITY
        binding.ivSubjectError.visibility = GONE_VISIBILITY
        binding.ivDateError.visibility = GONE_VISIBILITY
        binding.ivTermError.visibility = GONE_VISIBILITY
        binding.ivCategoryError.visibility = GONE_VISIBILITY
    }

    private fun showCategoryPicker() {
        val backdrop = CategorySelectionBottomSheetFragment()
        backdrop.show(childFragmentManager, CategorySelectionBottomSheetFragment.TAG)
    }

    private fun showDatePicker() {
        // Falls back to today when no date has been chosen yet, so the picker always opens on a
        // valid selection.
        val date = viewModel.getDateLiveData().value ?: LocalDate.now()

        val datePicker = MaterialDatePicker.Builder.datePicker()
            .setSelection(date.toEpochMillis())
            .build()

        datePicker.addOnPositiveButtonClickListener { timestamp ->
            val calendar = utcCalendar()
            calendar.timeInMillis = timestamp

            viewModel.setDate(calendar.toLocalDate())
        }

        datePicker.show(parentFragmentManager, "DatePickerFragment")
    }

    private fun showNoteDialog() {
        val fragment = NoteBottomSheetDialogFragment()
        fragment.arguments = bundleOf(
            "NoteBottomSheetDialogFragment:ARGUMENT_NOTE" to viewModel.getNoteLiveData().value
        )
        fragment.show(childFragmentManager, NoteBottomSheetDialogFragment::class.simpleName)
    }

    private fun showNortaRia() {
        val backdrop = SubjectPickerBottomSheetFragment()
        // Reads the cached subject list rather than the LiveData directly, so an empty list is
        // shown if subjects have not loaded yet.
        backdrop.setSubjects(selectedCategories ?: listOf())
        backdrop.show(parentFragmentManager, SubjectPickerBottomSheetFragment.TAG)
    }

    private fun showWeightInfo() {
        InfoDialogs.infoDialog(
            requireContext(),
            R.drawable.ic_weight_grey600_24dp,
            R.string.add_marks_weight_info,
            R.string.add_marks_weight_info_content,
            R.string.label_close
        ).show()
    }

    /**
     * Returns string resource ids, with each missing required value adding the same "fill required
     * fields" id; saveMark shows only the first one, so required-field errors take precedence over
     * grade or weight errors. It also refreshes every error icon as a side effect.
     */
    private fun validateInputs(): List<Int> {
        val errorMessage = R.string.error_fill_required_fields
        val list = ArrayList<Int>()

        val grade = binding.etGrade.text.toString()
        val weight = binding.etWeight.text.toString()

        // Every icon is reset first so icons from an earlier failed attempt do not linger once
        // that field is fixed.
        binding.ivGradeError.visibility = GONE_VISIBILITY
        binding.ivSubjectError.visibility = GONE_VISIBILITY
        binding.ivDateError.visibility = GONE_VISIBILITY
        binding.ivTermError.visibility = GONE_VISIBILITY
        binding.ivCategoryError.visibility = GONE_VISIBILITY

        if (grade.isEmpty())
            list.add(errorMessage)
        if (viewModel.getSubjectLiveData().value == null)
            list.add(errorMessage)
        if (viewModel.termLiveData.value == null)
            list.add(errorMessage)
        if (viewModel.getCategoryLiveData().value == null)
            list.add(errorMessage)
        if (viewModel.getDateLiveData().value == null)
            list.add(errorMessage)

        var error = false

        // Check if grading system allows provided grade
        if (grade.isNotEmpty()) {
            try {
                // Only the exception matters here; the parsed value is discarded and buildMark
                // parses again. With a null grading system the call is skipped and nothing is
                // reported.
                gradingSystem?.parseGrade(grade)
            } catch (e: Exception) {
                list.add(R.string.message_grade_not_allowed)

                // May open the "grading systems" hint sheet, unless the user has already chosen
                // not to see it again.
                showGradingSystemHint()

                error = true
            }
        }

        // Empty weight means 100. For example, "" gives 100.0, which passes; "150" gives 150.0,
        // outside 0..100, and "abc" gives null, so both add the weighting message.
        val value = (if (weight.isEmpty()) 100.0 else weight.toDoubleOrNull())
        if (value == null || value !in 0.0..100.0)
            list.add(R.string.message_weighting_not_allowed)

        // The grade icon shows for an empty grade or a failed parse, but not for a bad weight,
        // which has no icon of its own.
        binding.ivGradeError.visibility =
            if (grade.isEmpty() || error) View.VISIBLE else GONE_VISIBILITY
        binding.ivSubjectError.visibility =
            if (viewModel.getSubjectLiveData().value == null) View.VISIBLE else GONE_VISIBILITY
        binding.ivDateError.visibility =
            if (viewModel.getDateLiveData().value == null) View.VISIBLE else GONE_VISIBILITY
        binding.ivTermError.visibility =
            if (viewModel.termLiveData.value == null) View.VISIBLE else GONE_VISIBILITY
        binding.ivCategoryError.visibility =
            if (viewModel.getCategoryLiveData().value == null) View.VISIBLE else GONE_VISIBILITY

        return list
    }

    private fun setupScrollInsets() {
        val scrollView = binding.scrollView
        // The padding is captured once, before any insets arrive, so applyInsets always adds to
        // the original values instead of compounding on each inset dispatch.
        val padding = scrollView.recordScrollPadding()

        ViewCompat.setOnApplyWindowInsetsListener(binding.scrollView) { v, windowInsets ->
            applyInsets(padding, v, windowInsets)
        }
    }

    private fun applyInsets(padding: ScrollPadding, v: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
        val cutout = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout())

        // Example: with an original bottom padding of 16 and a 48 navigation bar the bottom
        // becomes 64 on every pass, not 64 then 112. Top padding is left as it currently is, and
        // the sides only absorb display cutouts.
        v.setPadding(
            padding.left + cutout.left,
            v.paddingTop,
            padding.right + cutout.right,
            padding.bottom + insets.bottom
        )

        // The insets are returned unconsumed, so other views still receive them.
        return windowInsets
    }

    private fun saveMark(mode: Int, closeActivity: Boolean) {
        // Validation and the error toast run synchronously on the main thread; only building and
        // storing the grade happen inside the coroutine.
        hideKeyboard()

        val errors = validateInputs()
        if (errors.isNotEmpty()) {
            Toast.makeText(activity, errors.first(), Toast.LENGTH_SHORT).show()
            return
        }

        // Tied to the fragment's lifecycle, so the save and the dismiss or finish that follows are
        // cancelled if the fragment is destroyed first.
        lifecycleScope.launch {
            val grade = buildMark()

            // Mode 0 routes to loadGrade and every other mode to saveGrade, whose result counts as
            // success only when it is exactly true.
            val result = when (mode) {
                MARK_MODE_ADD -> viewModel.loadGrade(grade)
                else -> viewModel.saveGrade(grade) == true
            }

            handleSaveResult(result, closeActivity)
        }
    }

    /**
     * Relies on validateInputs having passed, which guarantees the required LiveData values are
     * set and the weight parses. Each call creates a new random UUID and stamps
     * LocalDateTime.now().
     */
    private fun buildMark(): Grade {
        val weightText = binding.etWeight.text.toString()

        return Grade(
            UUID.randomUUID().toString(),
            null,
            viewModel.getSubjectLiveData().value!!,
            viewModel.termLiveData.value!!,
            gradingSystem!!.parseGrade(binding.etGrade.text.toString()),
            if (weightText.isEmpty()) 100.0 else weightText.toDouble(),
            viewModel.getCategoryLiveData().value!!,
            viewModel.getNoteLiveData().value,
            viewModel.getDateLiveData().value!!,
            LocalDateTime.now()
        )
    }

    private fun handleSaveResult(result: Boolean, closeActivity: Boolean) {
        // On failure the form stays open with the user's input intact.
        if (!result) {
            Toast.makeText(activity, R.string.general_diary_error, Toast.LENGTH_SHORT).show()
            return
        }

        (parentFragment as? DialogFragment)?.dismiss()

        if (closeActivity)
            activity?.finish()
    }

    private fun showGradingSystemHint() {
        // The sheet appears only while the stored state is SHOW; ticking "don't show again" on
        // either button stores HIDDEN and stops it for good.
        if (DialogStatePrefs.getState(requireContext(), "dialog_grading_systems")
            != DialogStatePrefs.DialogState.SHOW) return

        val sheetConfig = BottomSheet(LayoutMode.WRAP_CONTENT)
        MaterialDialog(requireContext(), sheetConfig).apply {
            title(res = R.string.message_grade_not_allowed)
            message(res = R.string.add_mark_grading_systems_dialog_content)
            checkBoxPrompt(
                res = R.string.label_dont_show_again,
                isCheckedDefault = false,
                onToggle = null
            )
            positiveButton(R.string.drawer_settings) { sheet ->
                if (sheet.isCheckPromptChecked())
                    DialogStatePrefs.setState(requireContext(), "dialog_grading_systems", DialogStatePrefs.DialogState.HIDDEN)

                val intent = Intent(activity, GradingSystemChooserActivity::class.java)
                startActivity(intent)
            }
            negativeButton(R.string.label_close) { sheet ->
                if (sheet.isCheckPromptChecked())
                    DialogStatePrefs.setState(requireContext(), "dialog_grading_systems", DialogStatePrefs.DialogState.HIDDEN)
            }
            cornerRadius(res = R.dimen.bottom_sheet_corner_radius)
        }.show()
    }

    private fun initGradingSystems() {
        locale = MyApplication.getLocale(requireContext())
        gradingSystem = MyApplication.getGradingSystem(requireContext())
    }

    private fun readArguments() {
        arguments?.let {
            // An existing grade id takes priority: when "entity_id" is present, any term or
            // subject preset in the same bundle is ignored.
            if (it.containsKey("entity_id")) {
                it.getString("entity_id")?.let { markId ->
                    viewModel.loadGradeDetails(markId)
                }
            } else {
                // getLong returns 0 for a missing key, so the positive check also covers an absent
                // term_id.
                val term = it.getLong("term_id")
                if (term > 0L)
                    viewModel.setTermId(term)

                val subjectId = it.getString("subject_id")
                if (subjectId != null)
                    viewModel.selectSubject(subjectId)
            }
        }
    }

    // ####################
    // region === Binding ===
    // ####################

    private fun observeViewModel() {
        viewModel.termLiveData.observe(viewLifecycleOwner) {
            bindTerm(it)
        }
        viewModel.getSubjectLiveData().observe(viewLifecycleOwner) {
            bindSubject(it)
        }

        viewModel.subjectsLiveData.observe(viewLifecycleOwner) {
            bindCategories(it)
        }
        viewModel.getCategoryLiveData().observe(viewLifecycleOwner) {
            bindCategory(it)
        }

        viewModel.getDateLiveData().observe(viewLifecycleOwner) {
            bindDate(it)
        }

        viewModel.getScoreLiveData().observe(viewLifecycleOwner) {
            bindGrade(it)
        }
        viewModel.getMaxScoreLiveData().observe(viewLifecycleOwner) {
            bindWeight(it)
        }

        viewModel.getNoteLiveData().observe(viewLifecycleOwner) {
            bindNote(it)
        }
    }

    private fun bindTerm(term: Term?) {
        // An emission with a null term also hides the term error icon and blanks the label.
        val text = term?.getDisplayName(requireContext(), MyApplication.getLocale(requireContext())) ?: ""
        binding.tvTerm.setText(text)
        binding.ivTermError.visibility = GONE_VISIBILITY
    }

    private fun bindSubject(subject: Subject?) {
        subject?.let {
            binding.tvSubject.setText(it.name)
            binding.ivSubjectError.visibility = GONE_VISIBILITY
        } ?: binding.tvSubject.setText("")
    }

    private fun bindCategories(categories: List<Subject>?) {
        // Kept for showNortaRia, which falls back to an empty list before this first emits.
        selectedCategories = categories!!.toList()
    }

    private fun bindCategory(gradeCategory: Grade.GradeCategory?) {
        gradeCategory?.let {
            binding.tvCategory.setText(it.labelRes)
            binding.ivCategoryError.visibility = GONE_VISIBILITY
        } ?: binding.tvCategory.setText("")
    }

    private fun bindDate(date: LocalDate?) {
        val formatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL)
        // Formats with the locale captured in onCreate, not the one re-read in bindTerm.
        val text = formatter.withLocale(locale).format(date!!)
        binding.tvDate.setText(DateFormatting.formatLabel(text, false, true))
        binding.ivDateError.visibility = GONE_VISIBILITY
    }

    private fun bindGrade(grade: Double?) {
        // The grade and weight fields are filled from the view model only while blank, so later
        // emissions never overwrite what the user typed.
        if (binding.etGrade.text.toString().isBlank()) {
            val text = gradingSystem?.formatGrade(grade!!.toFloat()) ?: ""
            binding.etGrade.setText(text)
        }
    }

    private fun bindWeight(weight: Double?) {
        if (binding.etWeight.text.toString().isBlank()) {
            // Truncates toward zero: a stored weight of 12.5 shows as "12".
            binding.etWeight.setText(weight!!.toInt().toString())
        }
    }

    private fun bindNote(note: String?) {
        // A null note sets empty text on the button.
        binding.btnNote.setText(note)
    }

    // ######################
    // endregion === Binding ===
    // ######################

    private fun configureInputType() {
        // Any AllCaps filter is stripped first so switching away from an all-caps system does not
        // leave uppercasing active; if no grading system is set, the method stops after this step
        // and leaves the input type unchanged.
        binding.etGrade.filters = binding.etGrade.filters.filterNot { it is InputFilter.AllCaps }.toTypedArray()
        val gradingSystem = MyApplication.getGradingSystem(requireContext()) ?: return

        when (gradingSystem.type) {
            GradeColors.Type.NUMERIC -> binding.etGrade.inputType =
                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            GradeColors.Type.TEXT -> binding.etGrade.inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            GradeColors.Type.TEXT_ALL_CAPS -> {
                binding.etGrade.inputType =
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
                        InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                // Replaces the whole filter array, so any other filters remaining after the strip
                // above are dropped for this type.
                binding.etGrade.filters = arrayOf(InputFilter.AllCaps())
            }
            else -> {}
        }
    }

    private fun setupClickListeners() {
        binding.btnSubject.setOnClickListener { showNortaRia() }
        binding.btnDate.setOnClickListener { showDatePicker() }
        binding.btnTerm.setOnClickListener { showTermPicker() }
        binding.btnCategory.setOnClickListener { showCategoryPicker() }
        binding.btnSettings.setOnClickListener {
            val intent = Intent(activity, GradingSystemChooserActivity::class.java)
            startActivity(intent)
        }
        binding.btnWeightInfo.setOnClickListener { showWeightInfo() }
        binding.btnNote.setOnClickListener { showNoteDialog() }

        binding.scrollView.setOnScrollChangeListener(View.OnScrollChangeListener { _, _, scrollY, _, _ ->
            val bundle = bundleOf("y" to scrollY)
            activity
                ?.supportFragmentManager
                ?.setFragmentResult("scroll_y_key", bundle)
        })
    }

    private fun showTermPicker() {
        val backdrop = TermSelectionBottomSheetFragment()
        backdrop.show(childFragmentManager, TermSelectionBottomSheetFragment.TAG)
    }

    private fun registerResultListeners() {
        activity
            ?.supportFragmentManager
            ?.setFragmentResultListener("action_subject_selected", this) { _, bundle ->
                bundle.getString("subject_id")?.let { id ->
                    viewModel.selectSubject(id)
                }
            }

        activity
            ?.supportFragmentManager
            ?.setFragmentResultListener("NoteBottomSheetDialogFragment:ACTION_NOTE_SUBMITTED", this) { _, bundle ->
                bundle.getString("NoteBottomSheetDialogFragment:RESULT_KEY_NOTE")?.let { note ->
                    viewModel.setNote(note)
                }
            }

        activity
            ?.supportFragmentManager
            ?.setFragmentResultListener("action_key", this) { _, bundle ->
                val closeActivity = bundle.getBoolean("close_activity", true)

                when (bundle.getInt("action")) {
                    MARK_MODE_ADD -> saveMark(MARK_MODE_ADD, closeActivity)
                    MARK_MODE_LOAD -> saveMark(MARK_MODE_LOAD, closeActivity)
                }
            }
    }
}
