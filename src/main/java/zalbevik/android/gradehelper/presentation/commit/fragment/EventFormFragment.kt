/*
 * Supplies the layout, the binding lifecycle and the behaviour shared by the forms. onCreateView
 * wires the steps and image lists and the date, subject, note and reminder buttons. onViewCreated
 * streams the steps and the first reminder time into the form and listens for the subject picker's
 * result. Subclasses provide setDate and setSubject, push data in through the show helpers, read
 * titleText when saving and finish with onSaved.
 */
package zalbevik.android.gradehelper.presentation.commit.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.nortaria.SubjectPickerBottomSheetFragment
import com.google.android.material.datepicker.MaterialDatePicker
import databinding.EventCommitBinding
import kotlinx.coroutines.launch
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Subject
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * The common page of the homework, exam and event forms (CommitActivity types 4, 5 and 6): title,
 * date, subject, note, pictures and subtasks. The activity's commit button reaches
 * [handleAction] through "action_key".
 */
abstract class EventFormFragment : AbstractCommitFragment() {

    private var binding: EventCommitBinding? = null
    /**
     * Throws outside the span between onCreateView and onDestroyView. focusView and recyclerView
     * read binding directly, so they return null there instead of throwing.
     */
    protected val views: EventCommitBinding get() = binding!!

    override val focusView: View? get() = binding?.focusDummy
    override val recyclerView: RecyclerView? get() = binding?.rvImages

    /** The id of the entity edited, null for a new one. */
    protected val entityId: String? get() = arguments?.getString("entity_id")

    protected abstract fun setDate(date: LocalDate)
    protected abstract fun setSubject(subject: Subject?)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The editor holds the item's attachments: its image strip shows them and the save keeps them.
        plannerEventViewModel.selectEvent(entityId)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = EventCommitBinding.inflate(inflater, container, false)
        views.rvSteps.layoutManager = LinearLayoutManager(inflater.context)
        views.rvSteps.adapter = stepsAdapter
        views.rvImages.layoutManager = LinearLayoutManager(inflater.context, LinearLayoutManager.HORIZONTAL, false)
        views.rvImages.adapter = imageMetadataAdapter
        views.btDate.setOnClickListener { pickDate() }
        views.btSubject.setOnClickListener { pickSubject() }
        views.tvNote.setOnClickListener { showNoteDialog() }
        views.btReminder.setOnClickListener { showPremiumDialogIfNeeded() }
        return views.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection runs only while the view is at least STARTED and restarts when it
            // returns, so the steps adapter is not updated while stopped.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                stepsViewModel.getSteps().collect { stepsAdapter.setItems(it) }
            }
        }
        // Only the first reminder is shown, as a date without year followed by a time. An empty or
        // null list clears the text.
        stepsViewModel.remindAtList.observe(viewLifecycleOwner) { list ->
            views.tvReminder.text = list?.firstOrNull()?.let { dateNoYearFormat.format(it.date) + " " + timeFormat.format(it.time) } ?: ""
        }
        // The subject picker reports the tapped subject by id.
        activity?.supportFragmentManager?.setFragmentResultListener("action_subject_selected", viewLifecycleOwner) { _, data ->
            val id = data.getString("subject_id")
            // Reloads the subjects and passes the one with the reported id. An id that matches no
            // subject passes null.
            lifecycleScope.launch { setSubject(stepsViewModel.loadSubjects().firstOrNull { it.id == id }) }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding releases the destroyed views while the fragment instance itself
        // lives on.
        binding = null
    }

    /** Shows a text in the title field unless it already holds it (keeps the cursor). */
    protected fun showTitle(title: String?) {
        // A null title leaves the field unchanged.
        if (title != null && views.etTitle.text.toString() != title) views.etTitle.setText(title)
    }

    protected fun onTitleChanged(listener: (String) -> Unit) {
        views.etTitle.doAfterTextChanged { listener(it.toString()) }
    }

    protected fun showDate(date: LocalDate?) {
        views.tvDate.text = date?.let { dateFormat.format(it) } ?: ""
    }

    protected fun showSubject(subject: Subject?) {
        views.tvSubject.text = subject?.name ?: ""
    }

    protected fun showNote(note: String?) {
        views.tvNote.text = note ?: ""
    }

    protected val titleText: String get() = views.etTitle.text.toString().trim()

    /** After a save: the activity closes when asked to, otherwise the commit sheet holding the form does. */
    protected fun onSaved(success: Boolean, shouldExitOnComplete: Boolean) {
        if (!success) {
            // A failed save keeps the form open and shows an error message, so the user can retry.
            android.widget.Toast.makeText(requireContext(), R.string.message_error, android.widget.Toast.LENGTH_SHORT).show()
        } else if (shouldExitOnComplete) {
            activity?.finish()
        } else {
            // Walks up the parent fragments and dismisses the nearest DialogFragment. If there is
            // none, nothing happens.
            generateSequence(parentFragment) { it.parentFragment }.filterIsInstance<DialogFragment>().firstOrNull()?.dismiss()
        }
    }

    private fun pickDate() {
        // The picker works in UTC milliseconds, so today is converted at UTC midnight and the
        // picked value is converted back in UTC. This keeps the calendar date from shifting with
        // the device's zone. The picker always opens on today, not on the form's date.
        val picker = MaterialDatePicker.Builder.datePicker()
            .setSelection(LocalDate.now().atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli())
            .build()
        picker.addOnPositiveButtonClickListener { millis ->
            setDate(Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate())
        }
        picker.show(childFragmentManager, MaterialDatePicker::class.simpleName)
    }

    /**
     * Subjects load in a coroutine before the sheet is shown. The picked subject comes back
     * through the action_subject_selected result handled in onViewCreated.
     */
    private fun pickSubject() = lifecycleScope.launch {
        SubjectPickerBottomSheetFragment().apply { setSubjects(stepsViewModel.loadSubjects()) }
            .show(parentFragmentManager, SubjectPickerBottomSheetFragment.TAG)
    }
}
