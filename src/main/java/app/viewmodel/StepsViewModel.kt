package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.reminders.NotificationCategory
import app.reminders.NotificationPrefs
import app.repository.EventRepository
import app.repository.PlannerRepository
import app.repository.SubjectRepository
import zalbevik.android.gradehelper.realm.Attachment as EventStep
import zalbevik.android.gradehelper.realm.Event as ItemEntity
import java.time.LocalDateTime
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import util.ext.combineStateIn

abstract class StepsViewModel(
    application: Application,
    protected val plannerRepository: PlannerRepository,
    protected val eventRepository: EventRepository,
    protected val subjectRepository: SubjectRepository
) : AndroidViewModel(application) {

    protected val mutableSteps: MutableStateFlow<List<EventStepWithId>> = MutableStateFlow(emptyList())
    val steps: StateFlow<List<EventStepWithId>> = mutableSteps
    protected val isLoading: MutableStateFlow<Boolean> = MutableStateFlow(false)
    protected val hasChanges: MutableStateFlow<Boolean> = MutableStateFlow(false)
    /**
     * Pairs the loading flag with the unsaved-changes flag. A change to either one recomputes the
     * state.
     */
    val uiState: StateFlow<LoadingState> = isLoading.combineStateIn(hasChanges, viewModelScope) { a, b -> LoadingState(a, b) }
    private val premiumStateData = MutableLiveData(PremiumState.DEFAULT)
    val premiumState: LiveData<PremiumState>
        get() = premiumStateData

    private val timesOfDaySettings = NotificationPrefs(application)

    private val remindAtData = MutableLiveData<List<EventStepWithId>>()
    val remindAtList: LiveData<List<EventStepWithId>>
        get() = remindAtData

    abstract fun loadItem(): Job
    abstract fun saveItem(): Job
    abstract fun getItem(): ItemEntity
    abstract fun getItemId(): String
    abstract val itemType: ItemType

    enum class ItemType {
        HOMEWORK, EXAM, REMINDER
    }

    enum class PremiumState {
        DISABLED,
        DEFAULT,
        PREMIUM
    }

    protected data class PlannerIdWithSubjectId(
        val plannerId: String?,
        val subjectId: String?
    )

    /**
     * PREMIUM is never changed here. Only DISABLED and DEFAULT toggle, following whether agenda
     * times of day are configured.
     */
    fun refreshPremiumState() {
        if (premiumState.value != PremiumState.PREMIUM) {
            val isEnabled = hasAgendaTimesOfDay()
            when (premiumState.value) {
                PremiumState.DISABLED -> if (isEnabled) premiumStateData.value = PremiumState.DEFAULT
                PremiumState.DEFAULT -> if (!isEnabled) premiumStateData.value = PremiumState.DISABLED
                else -> Unit
            }
        }
    }

    /**
     * Agenda notifications must be enabled and at least one time of day must be set.
     */
    private fun hasAgendaTimesOfDay(): Boolean =
        timesOfDaySettings.isEnabled(NotificationCategory.AGENDA) &&
            timesOfDaySettings.timesOfDay.isNotEmpty()

    fun getFormattedTimesOfDay(): String = timesOfDaySettings.formattedTimesOfDay

    fun setStepTitle(stepId: String, title: String) {
        hasChanges.value = true
        val list = mutableSteps.value
        // Steps are matched by eventId. An unknown id appends a new step with no date instead of
        // failing.
        val index = list.indexOfFirst { it.eventId == stepId }
        val mutableList = list.toMutableList()
        if (index >= 0) {
            val step = mutableList[index]
            // Keeps the existing date and replaces only the title.
            val updatedStep = EventStep(title, step.step.date)
            mutableList[index] = EventStepWithId(stepId, updatedStep)
        } else {
            val newStep = EventStep(title, null)
            mutableList.add(EventStepWithId(stepId, newStep))
        }
        // Publishes a new list because StateFlow emits only when the value differs from the
        // current one.
        mutableSteps.value = mutableList.toList()
    }

    fun setStepTime(stepId: String, time: LocalDateTime?) {
        hasChanges.value = true
        val list = mutableSteps.value
        val index = list.indexOfFirst { it.eventId == stepId }
        val mutableList = list.toMutableList()
        // Unlike setStepTitle, an unknown id is ignored here, but hasChanges is still set.
        if (index >= 0) {
            val step = mutableList[index]
            val updatedStep = EventStep(step.step.title, time)
            mutableList[index] = EventStepWithId(stepId, updatedStep)
        }
        mutableSteps.value = mutableList.toList()
    }

    fun removeStep(stepId: String) {
        hasChanges.value = true
        // Removing an id that is not present still marks the steps as changed.
        mutableSteps.value = mutableSteps.value.filterNot { it.eventId == stepId }
    }

    abstract fun deleteStep(stepId: String)

    fun setRemindAtList(
        remindAt: List<EventStepWithId>?,
        markChanged: Boolean = true
    ) {
        // Pass markChanged = false to replace the list without flagging unsaved changes.
        if (markChanged) hasChanges.value = true
        // Stores a copy, so later edits to the caller's list do not show through. Null clears the
        // value.
        remindAtData.value = remindAt?.toList()
    }

    /**
     * Enabling always gives PREMIUM. Disabling falls back to DEFAULT or DISABLED, depending on the
     * agenda times of day.
     */
    fun setPremiumEnabled(enabled: Boolean) {
        when {
            enabled -> premiumStateData.value = PremiumState.PREMIUM
            hasAgendaTimesOfDay() -> premiumStateData.value = PremiumState.DEFAULT
            else -> premiumStateData.value = PremiumState.DISABLED
        }
    }

    /**
     * Uses whichever planner is selected at the moment of the call.
     */
    suspend fun loadSubjects() =
        subjectRepository.getSubjectsForPlanner(plannerRepository.getSelectedPlannerId())

    override fun onCleared() {
        super.onCleared()
    }
}
