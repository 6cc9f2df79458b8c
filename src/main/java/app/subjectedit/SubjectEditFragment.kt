/*
 * Edits a subject record, either creating a new one or updating an existing one. onCreate loads
 * the subject named by the "entity_id" argument and registers result listeners on the activity's
 * fragment manager. The view callbacks then set colours, listeners and insets, and observe the
 * view model's LiveData. Saving starts when an "action_key" result arrives: the name is checked, a
 * Subject is built from the fields, and the view model's update or create runs in a coroutine. The
 * view binding is only usable between onCreateView and onDestroyView.
 */
package app.subjectedit

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.presentation.commit.fragment.BaseCommitFragment
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.realm.Teacher
import zalbevik.android.gradehelper.realm.Term
import zalbevik.android.gradehelper.utilities.MyApplication
import app.commit.dialogs.NoteBottomSheetDialogFragment
import app.viewmodel.SubjectEditViewModel
import app.viewmodel.SubjectEditViewModelFactory
import kotlinx.coroutines.launch
import com.google.android.material.elevation.SurfaceColors
import util.ext.InitialPadding
import util.ext.recordInitialPadding as captureInitialPadding
import util.ext.isDarkMode
import util.ext.setCardColor
import xi.SubjectEditBinding
import java.time.LocalDateTime
import java.util.UUID

class SubjectEditFragment : BaseCommitFragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView, so the fragment holds no views while it
     * has no view.
     */
    private var _binding: SubjectEditBinding? = null

    /**
     * Created lazily on first access. That first access is loadEntityId in onCreate, when the
     * activity is attached and the factory can read the application.
     */
    private val viewModel: SubjectEditViewModel by viewModels { createViewModelFactory() }

    private fun createViewModelFactory(): ViewModelProvider.Factory {
        val app = requireActivity().application
        // The application must be a MyApplication, since all four repositories come from it.
        val plannerRepository = (activity?.application as MyApplication).plannerRepository
        val subjectRepository = (activity?.application as MyApplication).subjectRepository
        val termRepository = (activity?.application as MyApplication).termRepository
        val teacherRepository = (activity?.application as MyApplication).teacherRepository
        return SubjectEditViewModelFactory(app, plannerRepository, subjectRepository, termRepository, teacherRepository)
    }

    private fun setupScrollInsets() {
        // The padding is captured once, before the listener, so each insets pass adds to the
        // original values instead of stacking on earlier passes.
        val initialPadding = binding.scrollView.captureInitialPadding()
        ViewCompat.setOnApplyWindowInsetsListener(binding.scrollView) { v, insets ->
            applyWindowInsets(initialPadding, v, insets)
        }
    }

    /**
     * The sides get the system-bar insets, the bottom gets only the keyboard inset, and the top is
     * left alone. For example, with a bottom padding of 16 and an 800 px keyboard the bottom
     * becomes 816, and it returns to 16 when the keyboard hides. The insets are returned
     * unconsumed.
     */
    private fun applyWindowInsets(initialPadding: InitialPadding, v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
        var bottomPadding = imeInsets.bottom
        val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPadding(
            initialPadding.left + systemBarsInsets.left,
            v.paddingTop,
            initialPadding.right + systemBarsInsets.right,
            initialPadding.bottom + bottomPadding
        )
        return insets
    }

    // actionMode 1 updates the subject, any other value creates it
    private fun saveSubject(actionMode: Int, closeActivity: Boolean) {
        hideKeyboard()
        // Validation runs before any coroutine starts, and only the first error message is shown.
        val errors = validateName()
        if (errors.isNotEmpty()) {
            Toast.makeText(activity, errors.first(), Toast.LENGTH_SHORT).show()
            return
        }

        // lifecycleScope runs on the main dispatcher in immediate mode, so buildSubject reads the
        // text fields before the coroutine first suspends.
        lifecycleScope.launch {
            val subject = buildSubject()
            val result = when (actionMode) {
                // Both branches return a Boolean, which decides success or failure in
                // handleSaveResult.
                1 -> viewModel.updateSubject(subject)
                else -> viewModel.createSubject(subject)
            }
            handleSaveResult(result, closeActivity)
        }
    }

    private fun buildSubject(): Subject {
        // The id is a fresh random UUID on every call. The colour falls back to amber when none
        // has been chosen yet.
        return Subject(
            UUID.randomUUID().toString(),
            null,
            null,
            null,
            null,
            binding.etName.text.toString(),
            viewModel.color.value ?: ContextCompat.getColor(requireContext(), R.color.amber),
            binding.etRoom.text.toString(),
            viewModel.note.value,
            LocalDateTime.now()
        )
    }

    /**
     * Dark mode uses SURFACE_0 for the background and SURFACE_1 for the cards, and light mode
     * swaps them, so the cards always differ from the background.
     */
    private fun getSurfaceColor(): Int {
        return if (context?.isDarkMode() == true) SurfaceColors.SURFACE_0.getColor(requireContext())
        else SurfaceColors.SURFACE_1.getColor(requireContext())
    }

    private fun getAltSurfaceColor(): Int {
        return if (context?.isDarkMode() == true) SurfaceColors.SURFACE_1.getColor(requireContext())
        else SurfaceColors.SURFACE_0.getColor(requireContext())
    }

    private fun handleSaveResult(result: Boolean, closeActivity: Boolean) {
        if (result) {
            (parentFragment as? DialogFragment)?.dismiss()
            if (closeActivity) {
                activity?.finish()
            }
        } else {
            Toast.makeText(context, R.string.general_diary_error, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Throws if used before onCreateView or after onDestroyView.
     */
    private val binding get() = _binding!!

    private fun loadEntityId() {
        // Without an "entity_id" argument nothing is loaded, and the form starts empty.
        arguments?.getString("entity_id")?.let {
            viewModel.loadSubject(it)
        }
    }

    private fun observeViewModel() {
        // Null subjects are ignored.
        viewModel.subject.observe(viewLifecycleOwner) { it?.let { bindSubject(it) } }
        viewModel.filteredTerms.observe(viewLifecycleOwner) { showTerms(it) }
        viewModel.filteredTeachers.observe(viewLifecycleOwner) { showTeachers(it) }

        viewModel.color.observe(viewLifecycleOwner) { applyColor(it) }
        viewModel.note.observe(viewLifecycleOwner) { applyNote(it) }
    }

    private fun bindSubject(subject: Subject) {
        // Only blank fields are filled, so text the user has typed is not overwritten when the
        // subject is emitted again, for example after the view is recreated. The same rule applies
        // to the note.
        if (binding.etName.text.isNullOrBlank()) {
            binding.etName.setText(subject.name)
        }
        if (binding.etRoom.text.isNullOrBlank()) {
            binding.etRoom.setText(subject.room)
        }
        if (viewModel.note.value.isNullOrBlank()) {
            binding.btnNote.text = subject.note
        }
    }

    private fun showTerms(terms: List<Term>) {
        // Terms are shown comma-separated in the device locale; an empty list gives empty text.
        binding.tvTerms.text = terms.joinToString(", ") {
            it.displayName(requireContext(), MyApplication.getLocale(requireContext()))
        }
    }

    private fun showTeachers(teachers: List<Teacher>) {
        // A teacher with a null name adds an empty entry, for example "A, , B".
        binding.tvTeachers.text = teachers.joinToString(", ") { it.name.orEmpty() }
    }

    private fun applyColor(color: Int) {
        binding.ivColor.setColorFilter(color)
    }

    private fun applyNote(note: String?) {
        binding.btnNote.text = note
    }

    private fun setupListeners() {
        binding.btnColor.setOnClickListener { onColorClick(it) }
        binding.btnTeacher.setOnClickListener { onTeacherClick(it) }
        binding.btnTerms.setOnClickListener { onTermsClick(it) }
        binding.btnNote.setOnClickListener { onNoteClick(it) }
        // Every scroll change publishes the current vertical offset under "scroll_y_key"; the
        // other scroll values are ignored.
        binding.scrollView.setOnScrollChangeListener(View.OnScrollChangeListener { view, scrollX, scrollY, oldScrollX, oldScrollY ->
            saveScrollPosition(view, scrollX, scrollY, oldScrollX, oldScrollY)
        })
        binding.etName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // Any edit hides the error icon until validateName shows it again on the next
                // save.
                binding.ivNameError.visibility = View.GONE
            }
        })
    }

    private fun saveScrollPosition(view: View?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        val resultData = bundleOf("y" to scrollY)
        activity?.supportFragmentManager?.setFragmentResult("scroll_y_key", resultData)
    }

    private fun onColorClick(view: View) {
        val currentColor = viewModel.color.value
        showDialog(currentColor)
    }

    private fun onTeacherClick(view: View) {
        showTeacherDialog()
    }

    private fun onTermsClick(view: View) {
        showTermsDialog()
    }

    private fun onNoteClick(view: View) {
        showNoteDialog()
    }

    private fun registerResultListeners() {
        // The listeners use this fragment as their lifecycle owner on the activity's fragment
        // manager, so results are delivered only while the fragment is at least started.
        activity?.supportFragmentManager?.setFragmentResultListener("color_key", this, ::onColorResult)
        activity?.supportFragmentManager?.setFragmentResultListener(
            "NoteBottomSheetDialogFragment:ACTION_NOTE_SUBMITTED",
            this,
            ::onNoteResult
        )
        activity?.supportFragmentManager?.setFragmentResultListener("action_key", this, ::onActionResult)
    }

    private fun onColorResult(requestKey: String, bundle: Bundle) {
        // A bundle without "color" yields 0.
        val color = bundle.getInt("color")
        viewModel.setColor(color)
    }

    private fun onNoteResult(requestKey: String, data: Bundle) {
        val note = data.getString("NoteBottomSheetDialogFragment:RESULT_KEY_NOTE")
        // A missing note is ignored rather than clearing the current one.
        note?.let { viewModel.setNote(it) }
    }

    private fun onActionResult(requestKey: String, data: Bundle) {
        // "close_activity" defaults to true. Action 0 creates, 1 updates, and any other value is
        // ignored.
        val closeActivity = data.getBoolean("close_activity", true)
        val action = data.getInt("action")
        when (action) {
            0 -> saveSubject(0, closeActivity)
            1 -> saveSubject(1, closeActivity)
        }
    }

    private fun applyThemeColors() {
        binding.scrollView.setBackgroundColor(getSurfaceColor())
        binding.btnName.setCardColor(getAltSurfaceColor())
        binding.btnColor.setCardColor(getAltSurfaceColor())
        binding.btnRoom.setCardColor(getAltSurfaceColor())
        binding.btnTeacher.setCardColor(getAltSurfaceColor())
        binding.btnTerms.setCardColor(getAltSurfaceColor())
        binding.btnNote.setCardColor(getAltSurfaceColor())
        // The error icon starts hidden.
        binding.ivNameError.visibility = View.GONE
    }

    private fun showNoteDialog() {
        val modalBottomSheet = NoteBottomSheetDialogFragment()
        // The current note is passed in so the sheet opens with it.
        modalBottomSheet.arguments = bundleOf(
            "NoteBottomSheetDialogFragment:ARGUMENT_NOTE" to
            viewModel.note.value
        )
        modalBottomSheet.show(parentFragmentManager, NoteBottomSheetDialogFragment::class.simpleName)
    }

    private fun showTeacherDialog() {
        val modalBottomSheet = TeacherChooserBottomSheetFragment()
        // The teacher and term sheets are shown as children of this fragment, with no arguments.
        modalBottomSheet.show(childFragmentManager, TeacherChooserBottomSheetFragment.TAG)
    }

    private fun showTermsDialog() {
        val modalBottomSheet = TermChooserBottomSheetFragment()
        modalBottomSheet.show(childFragmentManager, TermChooserBottomSheetFragment.TAG)
    }

    /**
     * Returns string resource ids. A blank or whitespace-only name, such as "  ", adds one error,
     * and an empty list means the name is valid.
     */
    private fun validateName(): MutableList<Int> {
        val errors = mutableListOf<Int>()
        val name = binding.etName.text.toString()
        binding.ivNameError.visibility = if (name.isBlank()) View.VISIBLE else View.GONE
        if (binding.ivNameError.visibility == View.VISIBLE) {
            errors.add(R.string.error_fill_required_fields)
        }
        return errors
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs in onCreate rather than with the view, so the load and the registration happen once
        // per fragment instance.
        loadEntityId()
        registerResultListeners()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = SubjectEditBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The observers are attached last, so the first LiveData values find the colours and
        // listeners already set.
        applyThemeColors()
        setupListeners()
        setupScrollInsets()
        observeViewModel()
    }
}
