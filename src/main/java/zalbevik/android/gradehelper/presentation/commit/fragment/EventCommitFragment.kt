/*
 * Fills the shared event form for an event. A ReminderEditViewModel, also exposed as
 * stepsViewModel, loads an existing event or seeds a new one, and its title, date and note
 * LiveData drive the form's fields. The subject and category buttons are hidden, and setSubject
 * does nothing. handleAction saves or updates with the trimmed title and the attachments loaded
 * from plannerEventViewModel, then leaves through onSaved.
 */
package zalbevik.android.gradehelper.presentation.commit.fragment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import app.livedata.ThemeAttributes
import app.viewmodel.ReminderEditViewModel
import app.viewmodel.StepsViewModel
import app.viewmodel.SubjectViewModelFactory
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.utilities.MyApplication
import java.time.LocalDate

/** The event form (CommitActivity type 6): an event has a colour instead of a subject. */
class EventCommitFragment : EventFormFragment() {

    private val viewModel: ReminderEditViewModel by activityViewModels {
        val app = requireActivity().application as MyApplication
        SubjectViewModelFactory(app, app.plannerRepository, app.subjectRepository, app.eventRepository)
    }
    override val stepsViewModel: StepsViewModel get() = viewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs only on first creation. After recreation, the activity-scoped view model already
        // holds the edits, and loading again would overwrite them.
        if (savedInstanceState == null) {
            val id = entityId
            if (id != null) {
                viewModel.loadReminder(id)
            } else {
                // A new event is today's, in the theme's primary colour.
                viewModel.setDate(LocalDate.now())
                // The resolved colour value is stored through setWeight.
                viewModel.setWeight(ThemeAttributes.resolveAttributeData(requireContext(), com.google.android.material.R.attr.colorPrimary))
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        views.btSubject.visibility = View.GONE
        views.btCategory.visibility = View.GONE
        viewModel.getTitleData().observe(viewLifecycleOwner) { showTitle(it) }
        viewModel.getDateData().observe(viewLifecycleOwner) { showDate(it) }
        viewModel.getNoteData().observe(viewLifecycleOwner) { showNote(it) }
        onTitleChanged { viewModel.setTitle(it) }
    }

    override fun setDate(date: LocalDate) = viewModel.setDate(date)

    override fun setSubject(subject: Subject?) = Unit

    override suspend fun handleAction(action: Int, shouldExitOnComplete: Boolean) {
        val attachments = plannerEventViewModel.loadMetadata()
        // Action 0 creates a new event; any other value updates the event being edited.
        val saved = if (action == 0) viewModel.saveReminder(titleText, attachments)
        else viewModel.updateReminder(titleText, attachments)
        onSaved(saved, shouldExitOnComplete)
    }
}
