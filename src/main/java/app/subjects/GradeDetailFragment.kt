/*
 * Shows one grade in a bottom sheet by inflating a view binding, observing the activity-scoped
 * GradeViewModel's LiveData values and writing each one into its row, with optional rows hidden
 * when their text is blank. The binding exists only between onCreateView and onDestroyView, so
 * every bind helper must run inside that window, which is why the observers are tied to
 * viewLifecycleOwner. Edit closes the sheet and opens the editor with the selected id. Delete asks
 * for confirmation, then deletes through the view model on the activity's coroutine scope.
 * saveGrade hands a grade to the view model once the fragment reaches the created state.
 */
package app.subjects

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import app.dialog.BaseBottomSheet
import app.databinding.FragmentGradeDetailBinding
import app.dialog.ConfirmationDialog as DialogBuilder
import app.drawable.GradeColorDrawable
import app.livedata.ThemeAttributes
import navigation.EditorNavigation
import app.planner.storage.Grade
import app.viewmodel.GradeViewModel
import app.viewmodel.GradeViewModelFactory
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.realm.Term
import zalbevik.android.gradehelper.utilities.MyApplication
import zalbevik.android.gradehelper.utilities.gradehelper.GradeColors
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.launch
import util.ext.ViewUtils
import java.util.Locale

class GradeDetailFragment : BaseBottomSheet() {

    /**
     * Scoped to the host activity, so this sheet shares state with other screens of that activity;
     * the cast throws if the application is not a MyApplication.
     */
    private val mViewModel: GradeViewModel by activityViewModels {
        GradeViewModelFactory(
            requireActivity().application,
            (activity?.application as MyApplication).gradeRepository
        )
    }
    private var _binding: FragmentGradeDetailBinding? = null

    /**
     * Throws NullPointerException if read before onCreateView or after onDestroyView.
     */
    private val binding get() = _binding!!

    private fun observeData() {
        // Colors and locale are read once per view creation, so a later change shows only after
        // the view is recreated.
        val colors = MyApplication.getGradeColors(requireContext())
        val locale = MyApplication.getLocale(requireContext())
        mViewModel.getGradeValue().observe(viewLifecycleOwner) { value ->
            bindGradeValue(colors, value)
        }
        mViewModel.getSubject().observe(viewLifecycleOwner) { subject ->
            bindSubjectName(subject)
        }
        mViewModel.getGradeDate().observe(viewLifecycleOwner) { date ->
            bindDate(date)
        }
        mViewModel.getGradeMaximum().observe(viewLifecycleOwner) { maximum ->
            bindPercentage(maximum)
        }
        mViewModel.getGradeType().observe(viewLifecycleOwner) { type ->
            bindCategory(type)
        }
        mViewModel.getTerm().observe(viewLifecycleOwner) { term ->
            bindTerm(locale, term)
        }
        mViewModel.getGradeTitle().observe(viewLifecycleOwner) { title ->
            bindNote(title)
        }
    }

    private fun bindTerm(locale: Locale, term: Term?) {
        val text = term?.getDisplayName(requireContext(), locale)
        bindOptionalText(binding.btnTerm, binding.txtTerm, text)
    }

    private fun bindNote(s: String?) {
        bindOptionalText(binding.btnNote, binding.txtNote, s)
    }

    private fun bindGradeValue(colors: GradeColors?, d: Double) {
        // With no colors, the grade text is empty and the background falls back to dark gray.
        binding.txtGrade.text = colors?.formatGrade(d.toFloat()) ?: ""
        binding.txtGrade.background = GradeColorDrawable(colors?.getColor(context, d.toFloat()) ?: Color.DKGRAY)
    }

    private fun bindSubjectName(subject: Subject?) {
        binding.txtSubject.text = subject?.name ?: ""
    }

    private fun bindDate(date: LocalDate?) {
        // The LONG style uses the formatter's default locale, not the locale read in observeData.
        binding.txtDate.text = DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG)
            .format(date)
    }

    private fun bindPercentage(d: Double) {
        // toInt truncates toward zero, so 87.9 is shown as "87 %".
        binding.txtPercentage.text = "${d.toInt()} %"
    }

    private fun bindCategory(category: Grade.GradeCategory?) {
        bindOptionalText(binding.btnCategory, binding.txtCategory, category?.let { getString(it.labelRes) })
    }

    private fun setupClickListeners() {
        binding.btnEdit.setOnClickListener { onEditClicked(it) }
        binding.btnDelete.setOnClickListener { onDeleteClicked(it) }
    }

    private fun onEditClicked(view: View) {
        // A null id means nothing is selected, so an error toast is shown instead of navigating.
        val id = mViewModel.selectedGradeName
        if (id != null) {
            // The sheet is dismissed first so it does not stay open above the editor.
            dismiss()
            EditorNavigation.open(this, bundleOf(
                "entity_type" to 0,
                "entity_id" to id
            ))
        } else {
            Toast.makeText(requireContext(), R.string.message_error, Toast.LENGTH_SHORT).show()
        }
    }

    private fun onDeleteClicked(view: View) {
        showDeleteDialog()
    }

    private fun applyBackgroundColor() {
        ViewUtils.setBackgroundColor(
            binding.background,
            ThemeAttributes.resolveAttributeData(requireContext(), R.attr.colorSurface)
        )
    }

    private fun showDeleteDialog() {
        DialogBuilder.create(
            requireContext(),
            icon = R.drawable.ic_delete_outline,
            title = R.string.marks_fragment_dialog_delete_mark,
            message = R.string.marks_fragment_dialog_delete_mark_content,
            positive = R.string.label_delete,
            onPositive = { onDeleteConfirmed(it) },
            negative = R.string.label_cancel,
        ).show()
    }

    private fun onDeleteConfirmed(dialog: Dialog) {
        // Uses the activity's scope so the deletion can finish after this sheet closes; if the
        // fragment has no activity, nothing runs. On success both the dialog and the sheet close;
        // on failure the dialog stays open and the toast uses the dialog's context.
        activity?.lifecycleScope?.launch {
            if (mViewModel.deleteGrade()) {
                dialog.dismiss()
                dismiss()
            } else {
                Toast.makeText(dialog.context, R.string.message_error, Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Hides the row when there is no text to show
    private fun bindOptionalText(container: View, label: TextView, value: String?) {
        // Blank counts as empty, so a value of "  " hides the row and clears the label.
        val isEmpty = value.isNullOrBlank()
        container.isVisible = !isEmpty
        label.text = if (isEmpty) "" else value
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentGradeDetailBinding.inflate(inflater, container, false)

        // These steps must follow inflation because each one reads the binding.
        applyBackgroundColor()
        setupClickListeners()
        observeData()

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding keeps the destroyed view hierarchy from being held by the fragment.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Keeps the sheet's window from resizing or panning when the keyboard opens; requireDialog
        // throws if the fragment is not shown as a dialog.
        requireDialog().window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
    }

    fun saveGrade(grade: Grade) {
        // launchWhenCreated suspends the block until the fragment is created, so callers may pass
        // a grade before the sheet is shown.
        lifecycleScope.launchWhenCreated {
            mViewModel.setGrade(grade)
        }
    }
}
