/*
 * Drives the exam form through an ExamEditViewModel shared with the host activity: the model's
 * live data fills the form's fields, and edits go back through its setters. On first creation the
 * form either loads the exam whose id it was given or preselects tomorrow for a new one. The
 * category button opens a picker sheet seeded with the current category code. A listener on the
 * activity's fragment manager takes the picker's result and sets the exam type. Saving loads the
 * attachments and then creates or updates the exam, as the action code says.
 */
package zalbevik.android.gradehelper.presentation.commit.fragment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import app.viewmodel.EventViewModelFactory2
import app.viewmodel.ExamEditViewModel
import app.viewmodel.StepsViewModel
import androidx.core.os.bundleOf
import app.commit.dialogs.CategoryPickerBottomSheetDialogFragment
import app.commit.dialogs.CategoryPickerBottomSheetDialogFragment.Companion.ACTION_CATEGORY_SELECTED
import app.commit.dialogs.CategoryPickerBottomSheetDialogFragment.Companion.ARGUMENT_CATEGORY
import app.commit.dialogs.CategoryPickerBottomSheetDialogFragment.Companion.RESULT_KEY_CATEGORY
import zalbevik.android.gradehelper.realm.Exam
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.utilities.MyApplication
import java.time.LocalDate

/** The exam form (CommitActivity type 5), with the exam's category. */
class ExamCommitFragment : EventFormFragment() {

    /**
     * Scoped to the activity, so it outlives configuration changes and is shared with other
     * fragments of that activity; the factory takes its repositories from the application object,
     * which must be a MyApplication.
     */
    private val viewModel: ExamEditViewModel by activityViewModels {
        val app = requireActivity().application as MyApplication
        EventViewModelFactory2(app, app.plannerRepository, app.eventRepository, app.subjectRepository)
    }
    /**
     * The base form reaches the steps through this, and it is the same exam model.
     */
    override val stepsViewModel: StepsViewModel get() = viewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on first creation, so a restore does not load or reset the values again in the
        // activity-scoped model that already holds them.
        if (savedInstanceState == null) {
            // With an id the exam is loaded; without one, a new exam starts on the day after
            // today.
            entityId?.let { viewModel.loadExam(it) } ?: viewModel.setDate(LocalDate.now().plusDays(1))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bound to viewLifecycleOwner, so the observers end with the view and are not stacked when
        // the view is recreated.
        viewModel.titleLiveData.observe(viewLifecycleOwner) { showTitle(it) }
        viewModel.dateLiveData.observe(viewLifecycleOwner) { showDate(it) }
        viewModel.subjectResultLiveData.observe(viewLifecycleOwner) { showSubject(it) }
        viewModel.noteLiveData.observe(viewLifecycleOwner) { showNote(it) }
        // A null category leaves the label empty.
        viewModel.examTypeLiveData.observe(viewLifecycleOwner) { category ->
            views.tvCategory.text = category?.let { getString(it.labelResId) } ?: ""
        }
        views.btCategory.setOnClickListener {
            CategoryPickerBottomSheetDialogFragment().apply {
                // -1 is passed when no category is set yet.
                arguments = bundleOf(ARGUMENT_CATEGORY to (viewModel.examTypeLiveData.value?.code ?: -1))
            }.show(parentFragmentManager, CategoryPickerBottomSheetDialogFragment::class.simpleName)
        }
        // A result bundle without the key reads as -1, the same code sent for no category when the
        // picker opens.
        activity?.supportFragmentManager?.setFragmentResultListener(ACTION_CATEGORY_SELECTED, viewLifecycleOwner) { _, data ->
            viewModel.setExamType(Exam.Category.fromCode(data.getInt(RESULT_KEY_CATEGORY, -1)))
        }
        onTitleChanged { viewModel.setTitle(it) }
    }

    /**
     * Routes the base form's date hook to the exam's date.
     */
    override fun setDate(date: LocalDate) = viewModel.setDate(date)

    /**
     * Only the subject's id reaches the model, and null when no subject is chosen.
     */
    override fun setSubject(subject: Subject?) {
        viewModel.loadSubjectName(subject?.id)
    }

    /**
     * Action 0 creates a new exam and any other value updates the loaded one. Both use the current
     * title text and the attachments loaded first, and onSaved gets the result together with the
     * exit flag.
     */
    override suspend fun handleAction(action: Int, shouldExitOnComplete: Boolean) {
        val attachments = plannerEventViewModel.loadMetadata()
        val saved = if (action == 0) viewModel.createExam(titleText, attachments)
        else viewModel.updateExam(titleText, attachments)
        onSaved(saved, shouldExitOnComplete)
    }
}
