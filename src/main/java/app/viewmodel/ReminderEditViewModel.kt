/*
 * Keeps the state of a reminder edit form in LiveData fields and turns it into a Reminder when
 * saving. loadReminder fills those fields and the cached reminder from the event repository, using
 * the selected planner. The setters replace a value and mark hasChanges. saveReminder creates a
 * reminder under a fresh random id, while updateReminder reuses the loaded reminder's id and done
 * flag. Toggling completion and deleting act on the cached reminder, so they do nothing until
 * loadReminder has found one.
 */
package app.viewmodel

import android.app.Application
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.repository.EventRepository
import app.repository.PlannerRepository
import app.repository.SubjectRepository
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Event
import zalbevik.android.gradehelper.realm.Metadata
import zalbevik.android.gradehelper.realm.Reminder
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ReminderEditViewModel(application: Application,
                            plannerRepository: PlannerRepository,
                            subjectRepository: SubjectRepository,
                            eventRepository: EventRepository
) : StepsViewModel(application, plannerRepository, eventRepository, subjectRepository) {

    /**
     * Only loadReminder writes titleData. For a new reminder it stays null.
     */
    private val titleData: MutableLiveData<String> = MutableLiveData()
    private val weightData: MutableLiveData<Int> = MutableLiveData()
    private val dateData: MutableLiveData<LocalDate> = MutableLiveData()
    private val noteData: MutableLiveData<String> = MutableLiveData()
    private val timeData: MutableLiveData<LocalDateTime> = MutableLiveData()
    private val completedData: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * Null for a new reminder. getSubjectsFlow flips isDone on this same object.
     */
    private var reminder: Reminder? = null

    init {
        // Weight holds a color int. Because the default is orange, saveReminder's weight check
        // passes before setWeight is ever called.
        weightData.value = ContextCompat.getColor(application, R.color.orange)
    }

    override fun getItemType(): ItemType {
        return ItemType.REMINDER
    }

    /**
     * Stores the given string as the note and flags a change.
     */
    override fun deleteStep(note: String) {
        hasChanges.value = true
        noteData.value = note
    }

    fun getWeightData(): LiveData<Int> {
        return weightData
    }

    fun getTimeData(): LiveData<LocalDateTime> {
        return timeData
    }

    fun getDateData(): LiveData<LocalDate> {
        return dateData
    }

    /**
     * Returns the current note text, or null when none is set.
     */
    override fun getPlannerId(): String? {
        return noteData.value
    }

    /**
     * Null until loadReminder has found an Reminder.
     */
    override fun getPlanner(): Event? {
        return reminder?.let { Reminder(it) }
    }

    suspend fun saveReminder(title: String, attachments: List<Metadata>): Boolean {
        // Returns false without writing when the date, weight or selected planner is missing, or
        // when the title is blank, for example "   ".
        val requiredDate = dateData.value ?: return false
        val requiredWeight = weightData.value ?: return false
        val requiredPlanner = plannerRepository.getSelectedPlanner() ?: return false

        if (title.isBlank()) return false

        // The random UUID makes every successful call create a separate event. Done starts false,
        // the creation time is now, and only the time of day from timeData is kept.
        val reminder = Reminder(
            UUID.randomUUID().toString(),
            requiredPlanner,
            title,
            requiredDate,
            timeData.value?.toLocalTime(),
            noteData.value,
            requiredWeight,
            false,
            LocalDateTime.now(),
            null,
            remindAtList.value,
            getSteps().value.map { it.step }).also { it.metadata = attachments }

        // The save counts as successful when createEvent returns a non-null result.
        return eventRepository.createEvent(reminder) != null
    }

    fun getNoteData(): LiveData<String> {
        return noteData
    }

    fun getTitleData(): LiveData<String> {
        return titleData
    }

    fun getCompletedData(): LiveData<Boolean> {
        return completedData
    }

    // Only flags a change; the title itself is passed in again when saving
    fun setTitle(newTitle: String) {
        // The comparison is against the loaded title, so for a new reminder any title sets
        // hasChanges.
        if(titleData.value != newTitle) hasChanges.value = true
    }

    fun setWeight(weight: Int) {
        hasChanges.value = true
        weightData.value = weight
    }

    fun setDate(date: LocalDate) {
        hasChanges.value = true
        dateData.value = date
    }

    fun loadReminder(reminderId: String) {
        isLoading.value = true
        viewModelScope.launch {
            // Nothing is loaded when no planner is selected or the found event is not an Reminder.
            val planner = plannerRepository.getSelectedPlanner() ?: return@launch

            // The as? cast gives null for events of other types, which ends the coroutine.
            val e = eventRepository.getEvent(planner.id, reminderId) as? Reminder ?: return@launch

            reminder = e
            titleData.value = e.title
            weightData.value = e.weight
            dateData.value = e.date
            timeData.value = e.dateTime
            completedData.value = e.isDone
            noteData.value = e.note
            // Each step is wrapped with a new random id, and null steps become an empty list.
            mutableSteps.value = e.steps?.toList()?.map { step ->
                EventStepWithId(UUID.randomUUID().toString(), step)
            } ?: listOf()

            setRemindAt(e.remindAtList, false)
        }
    }

    fun toggleTime() {
        // Flips the time: a set time becomes null, and a missing one becomes now.
        val nullableTime = if (timeData.value != null) null else LocalDateTime.now()

        // While the UI state reports isLoading, the change goes through the repository on the
        // cached reminder. Otherwise only the local value changes.
        if(getUiState().value.isLoading) {
            val e = reminder ?: return

            viewModelScope.launch {
                // EventRepository.rescheduleEvent takes no null time yet, so clearing is not stored.
                (nullableTime?.let { eventRepository.rescheduleEvent(e, it) } as? Reminder)?.let {
                    timeData.value = it.dateTime
                }
            }
        } else timeData.value = nullableTime
    }

    /**
     * Flips isDone first, then saves. On a failed save it flips back so the cached reminder
     * matches what is stored, and completedData changes only on success.
     */
    override fun getSubjectsFlow(): Job = viewModelScope.launch {
        if(!getUiState().value.isLoading) return@launch
        val e = reminder ?: return@launch
        e.isDone = !e.isDone

        if(eventRepository.saveEvent(e)) {
            completedData.value = e.isDone
        } else {
            e.isDone = !e.isDone
        }
    }

    override fun getEventsFlow(): Job = viewModelScope.launch {
        // Without a loaded reminder nothing is deleted.
        val e = reminder ?: return@launch
        eventRepository.deleteEvent(e)
    }

    /**
     * Uses the same checks as saveReminder, but keeps the loaded id and done state. The result is
     * whatever saveEvent returns.
     */
    suspend fun updateReminder(title: String, attachments: List<Metadata>): Boolean {
        val e = reminder ?: return false
        val reminderId = e.id ?: return false
        val requiredDate = dateData.value ?: return false
        val requiredWeight = weightData.value ?: return false
        val requiredPlanner = plannerRepository.getSelectedPlanner() ?: return false

        if (title.isBlank()) return false
        
        return eventRepository.saveEvent(Reminder(
            reminderId,
            requiredPlanner,
            title,
            requiredDate,
            timeData.value?.toLocalTime(),
            noteData.value,
            requiredWeight,
            reminder?.isDone ?: false,
            LocalDateTime.now(),
            null,
            remindAtList.value,
            getSteps().value.map { it.step }).also { it.metadata = attachments })
    }
}
