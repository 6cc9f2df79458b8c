package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asFlow
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import app.livedata.LiveDataCombiner
import app.livedata.StringPreference
import app.repository.EventRepository
import app.repository.PlannerRepository
import zalbevik.android.gradehelper.metadata.MetadataRepository
import zalbevik.android.gradehelper.realm.Event
import zalbevik.android.gradehelper.realm.Exam
import zalbevik.android.gradehelper.realm.Homework
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Reminder as Task
import java.time.LocalDateTime
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Exposes the selected planner event, chosen by planner preference plus event id, and mirrors its
 * metadata list into metadataHelper.
 */
class PlannerEventsViewModel(
    application: Application,
    private val plannerRepository: PlannerRepository,
    private val eventRepository: EventRepository
) : AndroidViewModel(application) {

    private val plannerIdLiveData: StringPreference = plannerRepository.selectedPlannerPref
    /**
     * Changing the selected planner preference swaps to that planner's LiveData and drops the
     * previous one.
     */
    private val plannerLiveData = plannerIdLiveData.switchMap(::loadPlannerLiveData)
    private val selectedEventIdLiveData = MutableLiveData<String>()
    private val selectionLiveData = LiveDataCombiner.combineTwo(plannerLiveData, selectedEventIdLiveData, ::createEventSelection)
    /**
     * Stays unset until both a planner and an event id are known; returning null here detaches the
     * previous event source without emitting.
     */
    val eventSelectionLiveData = selectionLiveData.switchMap(::findEventsLiveData)

    private val metadataHelper = MetadataRepository(application.applicationContext)

    private val eventsLiveData = eventSelectionLiveData.map(::extractEvents)

    val eventsState = metadataHelper.observe()

    init {
        // Keep the metadata helper in sync with the selected event's list
        viewModelScope.launch {
            // Runs for the life of viewModelScope; an event with no metadata, or no event, clears
            // the list.
            eventsLiveData.asFlow().collect { metadataHelper.updateLocalMetadata(it ?: emptyList()) }
        }
    }

    private fun findEventsLiveData(selection: EventSelection): LiveData<Event?>? {
        val plannerId = selection.planner?.id
        val eventId = selection.eventId
        return if (plannerId != null && eventId != null) {
            eventRepository.observeEvent(plannerId, eventId)
        } else {
            null
        }
    }

    private fun extractEvents(event: Event?) = event?.metadata

    private fun loadPlannerLiveData(plannerId: String): LiveData<Planner> {
        return plannerRepository.getPlannerLiveData(plannerId)
    }

    private fun createEventSelection(planner: Planner?, eventId: String?): EventSelection {
        return EventSelection(planner, eventId)
    }

    fun selectEvent(eventId: String) {
        selectedEventIdLiveData.value = eventId
    }

    suspend fun deleteSelectedEvent(): Boolean {
        // Suspends until the selection has a value, then uses only that one snapshot.
        val event = eventSelectionLiveData.asFlow().first()
        return if (event != null) {
            eventRepository.deleteEvent(event)
        } else {
            false
        }
    }

    /**
     * Toggles the completion time of the selected homework or task
     * @return false if no such event is selected, otherwise the result of saving it
     */
    suspend fun markEventCompleted(): Boolean {
        val rawEvent = eventSelectionLiveData.asFlow().first()
        var mutRealmObj: Event? = null

        when (rawEvent) {
            is Homework -> {
                // Edits a Homework built from the selection rather than the observed instance,
                // then saves it.
                mutRealmObj = Homework(rawEvent).apply {
                    // Toggle: an unset completion time becomes now, a set one is cleared.
                    completedAt = if (completedAt == null) {
                        LocalDateTime.now()
                    } else {
                        null
                    }
                }
            }
            is Task -> {
                mutRealmObj = Task(rawEvent).apply {
                    completedAt = if (completedAt == null) {
                        LocalDateTime.now()
                    } else {
                        null
                    }
                }
            }
        }

        // Exams and any other event type fall through here and report false.
        return if (mutRealmObj != null) {
            eventRepository.saveEvent(mutRealmObj)
        } else {
            false
        }
    }

    suspend fun toggleEventFlag(): Boolean {
        // Types other than Homework, Exam or Task throw instead of returning false.
        val rawEvent = eventSelectionLiveData.asFlow().first() ?: return false
        val mutRealmObj = when (rawEvent) {
            is Homework -> Homework(rawEvent).apply {
                done = !done
            }
            is Exam -> Exam(rawEvent).apply {
                // Exams flip archived, while homework and tasks flip done.
                archived = !archived
            }
            is Task -> Task(rawEvent).apply {
                done = !done
            }
            else -> throw NoWhenBranchMatchedException()
        }
        return eventRepository.saveEvent(mutRealmObj)
    }

    private inner class EventSelection(
        val planner: Planner?,
        val eventId: String?
    )
}
