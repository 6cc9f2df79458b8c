/*
 * Drives the homework form through a HomeworkEditViewModel shared with the activity. On first
 * creation it loads the homework or presets the due date. Observers on the model fill the form's
 * fields, and the base form's date, subject and title hooks write back to it. Saving loads the
 * attachments and then creates or updates the homework.
 */
package zalbevik.android.gradehelper.presentation.commit.fragment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import app.viewmodel.HomeworkEditViewModel
import app.viewmodel.HomeworkEditViewModelFactory
import app.viewmodel.StepsViewModel
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.utilities.MyApplication
import java.time.LocalDate

/** The homework form (CommitActivity type 4). */
class HomeworkCommitFragment : EventFormFragment() {

    /**
     * Activity-scoped, so the state survives configuration changes; the application object must be
     * a MyApplication.
     */
    private val viewModel: HomeworkEditViewModel by activityViewModels {
        val app = requireActivity().application as MyApplication
        HomeworkEditViewModelFactory(app, app.plannerRepository, app.eventRepository, app.subjectRepository)
    }
    override val stepsViewModel: StepsViewModel get() = viewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Skipped after a restore, because the activity-scoped model still holds the loaded or
        // edited values.
        if (savedInstanceState == null) {
            // A new homework is due tomorrow until another day is chosen.
            entityId?.let { viewModel.loadHomework(it) } ?: viewModel.setDueDate(LocalDate.now().plusDays(1))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Homework has no category, so the shared form's category button is hidden.
        views.btCategory.visibility = View.GONE
        // Observers are bound to viewLifecycleOwner, so a recreated view does not add duplicates.
        viewModel.getTitleLive().observe(viewLifecycleOwner) { showTitle(it) }
        viewModel.getDueDateLive().observe(viewLifecycleOwner) { showDate(it) }
        viewModel.getSelectionLive().observe(viewLifecycleOwner) { showSubject(it) }
        viewModel.getNoteLive().observe(viewLifecycleOwner) { showNote(it) }
        onTitleChanged { viewModel.setTitle(it) }
    }

    override fun setDate(date: LocalDate) = viewModel.setDueDate(date)

    override fun setSubject(subject: Subject?) {
        // Only the subject's id is passed on, and null clears the choice.
        viewModel.selectSubject(subject?.id)
    }

    /**
     * Action 0 creates and any other action updates. The attachments are loaded first, because
     * both calls take them along with the title text.
     */
    override suspend fun handleAction(action: Int, shouldExitOnComplete: Boolean) {
        val attachments = plannerEventViewModel.loadMetadata()
        val saved = if (action == 0) viewModel.createHomework(titleText, attachments)
        else viewModel.updateHomework(titleText, attachments)
        onSaved(saved, shouldExitOnComplete)
    }
}
