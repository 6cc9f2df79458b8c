/*
 * Exposes the selected planner, the selected timetable and a combined schedule of events, lessons
 * and holidays as LiveData, each derived by switching or combining repository streams. The planner
 * selection drives the timetable, event and holiday streams, and the selected timetable drives the
 * lesson stream, so a change to a stored id re-derives everything downstream. Three coroutines
 * started at construction keep the stored planner and timetable ids pointing at entries that
 * exist, and reschedule reminders whenever the schedule changes. Navigation state is a separate
 * StateFlow that callers set directly.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.asFlow
import androidx.lifecycle.asLiveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import app.livedata.LiveDataCombiner.combineThree
import app.livedata.combineTwo as combineWith
import app.navigation.AppCategory
import app.reminders.ReminderScheduler
import app.repository.CollaborativeRepository
import app.repository.EventRepository
import app.repository.HolidayRepository
import app.repository.LessonRepository
import app.repository.PlannerRepository
import app.repository.TimetableRepository
import zalbevik.android.gradehelper.data.firestore.model.CollaborativeLesson
import zalbevik.android.gradehelper.data.firestore.model.CollaborativeTimetable
import zalbevik.android.gradehelper.realm.Event
import zalbevik.android.gradehelper.realm.Holiday
import zalbevik.android.gradehelper.realm.Lesson
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Timetable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch

class PlannerViewModel4(
    application: Application,
    private val plannerRepository: PlannerRepository,
    private val eventRepository: EventRepository,
    private val timetableRepository: TimetableRepository,
    private val collaborativeTimetableRepository: CollaborativeRepository,
    private val lessonRepository: LessonRepository,
    private val holidayRepository: HolidayRepository
): AndroidViewModel(application) {
    companion object

    /** Config **/

    private val navigationState: MutableStateFlow<AppCategory?> = MutableStateFlow(null)
    /**
     * Exposes the mutable flow as read-only; it holds null until setNavigationIdentifier is first
     * called.
     */
    fun getNavigationState(): StateFlow<AppCategory?> = navigationState


    /** Planner **/

    val plannerLiveData: LiveData<Planner?> = plannerRepository.selectedPlannerPref.switchMap { plannerId ->
        plannerRepository.getPlannerOrFirstLiveData(plannerId)
    }

    /**
     * One-shot suspending read of the stored planner id, independent of the LiveData chain, so it
     * works without an active observer.
     */
    suspend fun fetchCurrentPlanner(): Planner? = plannerRepository.getPlannerOrDefault(plannerRepository.getSelectedPlannerId())


    /** Timetables **/

    private val plannerIdAndPlanners: LiveData<Pair<String, List<Planner>>?> = plannerRepository.selectedPlannerPref.combineWith(plannerRepository.getPlannersLiveData()) { plannerId, planners ->
        if(plannerId == null || planners == null) null
        else {
            // The pair exists only once both the stored id and the planner list are known; until
            // then the value is null and the sync coroutine in init skips it.
            plannerId to planners
        }
    }

    /**
     * When there is no planner the lambda yields null, so switchMap detaches the previous
     * timetable source and no new list is delivered.
     */
    private val timetablesOfPlanner: LiveData<List<Timetable>> = plannerLiveData.switchMap { plannerEntity ->
        plannerEntity?.id?.let { timetableRepository.getTimetablesLiveData(it) }
    }

    /**
     * asLiveData collects the repository flow only while this LiveData, or something built on it,
     * is observed.
     */
    private val collaborativeTimetablesLive: LiveData<List<CollaborativeTimetable>?> = collaborativeTimetableRepository.timetables.asLiveData()

    /**
     * The bundle is null until all three inputs have a value, so a missing collaborative list
     * holds back selection of a planner timetable as well.
     */
    private val timetableBundleLive: LiveData<TimetableIdAndTimetablesAndCollaborativeTimetables?> = combineThree(
        timetableRepository.getSelectedTimetableIdPref(),
        timetablesOfPlanner,
        collaborativeTimetablesLive,
    ) { timetableId, timetables, cTimetables ->
        if(timetableId == null || timetables == null || cTimetables == null) null
        else {
            TimetableIdAndTimetablesAndCollaborativeTimetables(
                timetableId = timetableId,
                timetables = timetables,
                collaborativeTimetables = cTimetables,
            )
        }
    }

    /**
     * Keeps the stored id together with both candidate lists, so the lookup and the validity check
     * in init see one consistent snapshot.
     */
    private data class TimetableIdAndTimetablesAndCollaborativeTimetables(
        val timetableId: String,
        val timetables: List<Timetable>,
        val collaborativeTimetables: List<CollaborativeTimetable>
    )

    /**
     * The planner's own timetables are searched before collaborative ones, so if both hold id "t1"
     * the planner's entry wins; no match in either gives null.
     */
    val selectedTimetableLive: LiveData<Timetable?> = timetableBundleLive.map { bundle ->
        bundle?.timetableId?.let { timetableId ->
            bundle.timetables.find { it.id == timetableId }
                ?: bundle.collaborativeTimetables.find { it.id == timetableId }
        }
    }

    /**
     * Mirrors selectedTimetableLive with suspending reads: no planner, or no match in the planner,
     * falls through to the collaborative lookup.
     */
    suspend fun fetchSelectedTimetable(): Timetable? {
        val timetableId = timetableRepository.getSelectedTimetableId()

        return fetchCurrentPlanner()?.id?.let {
            timetableRepository.findTimetable(it, timetableId)
        } ?: collaborativeTimetableRepository.findTimetable(timetableId)
    }

    val selectedTimetable: LiveData<Timetable?>
        get() = selectedTimetableLive

    // Runs in its own coroutine; the caller does not wait for the selection to finish
    private suspend fun ensureTimetableSelectedOrSelect() = viewModelScope.launch {
        val selectedId = timetableRepository.getSelectedTimetableId()

        // Planner timetables come first in the list, so when the stored id is stale firstOrNull
        // prefers one of them over a collaborative timetable.
        val allTimetables =
            ((plannerRepository.getSelectedPlanner()?.let {
                timetableRepository.getTimetablesByPlanner(it.id)
            }?: emptyList()) + collaborativeTimetableRepository.fetchUserTimetables())

        //Ensure a valid is selected by selecting another
        if (selectedId !in allTimetables.map { it.id }) {
            // With no timetables at all nothing is written and the stale id stays stored.
            allTimetables.firstOrNull()?.let { timetable ->
                timetableRepository.setSelectedTimetableId(timetable.id)
            }
        }
    }


    /** Events **/

    private val plannerEventsLive: LiveData<List<Event>> = plannerLiveData.switchMap { planner ->
        planner?.id?.let {
            eventRepository.observeEventsInRange(it, null, null)
        }
    }


    /** Lessons **/

    private val selectedLessonsLive: LiveData<List<Lesson>> = selectedTimetableLive.switchMap { timetable ->
        timetable?.id?.let { timetableId ->
            when(timetable) {
                is CollaborativeTimetable -> collaborativeTimetableRepository.lessonsWithOccurrences.filterTimetable(timetableId).asLiveData()
                else -> {
                    // Non-collaborative timetables read lessons from the local repository; the
                    // collaborative branch narrows the shared lesson flow to this timetable before
                    // converting it to LiveData.
                    lessonRepository.observeLessonsByTimetable(timetableId)
                }
            }
        }
    }


    /** Holidays **/
    private val plannerHolidaysLive: LiveData<List<Holiday>> = plannerLiveData.switchMap { plannerEntity ->
        plannerEntity?.id?.let {
            holidayRepository.getPlannerHolidaysLiveData(it)
        }
    }


    /** Schedule **/

    private val scheduleLive: LiveData<ScheduleData?> = combineThree(
        plannerEventsLive,
        selectedLessonsLive,
        plannerHolidaysLive
    ) { events, lessons, holidays ->
        if(events == null || holidays == null) null
        else {
            // Lessons may be null, so a schedule is produced as soon as events and holidays are
            // known even without a selected timetable; a missing event or holiday list yields null
            // instead.
            ScheduleData(
                events = events,
                lessons = lessons,
                holidays = holidays
            )
        }
    }

    /** The selected planner's events and holidays with the selected timetable's lessons, as the Home screen shows them. */
    fun getScheduleLiveData(): LiveData<ScheduleData?> = scheduleLive

    /**
     * An inner class keeps a reference to the view model; lessons stay nullable to match
     * scheduleLive.
     */
    inner class ScheduleData(
        val events: List<Event>,
        val lessons: List<Lesson>?,
        val holidays: List<Holiday>
    )


    /**
     * Kotlin runs this block after the property initializers above it, so every LiveData used here
     * already exists.
     */
    init {
        //Sync requested planner
        viewModelScope.launch {
            val plannerIdAndPlannersFlow = plannerIdAndPlanners.asFlow()
            val syncEnabledFlow = plannerRepository.syncState
            // The lambda runs again whenever either the planner pair or the sync flag changes;
            // collect() with no action only keeps the combined flow running.
            combine(plannerIdAndPlannersFlow, syncEnabledFlow) { plannerIdAndPlanners, syncEnabled ->
                val requestedId = plannerIdAndPlanners?.first ?: return@combine
                val planners = plannerIdAndPlanners.second
                if (syncEnabled) {
                    if (requestedId in planners.map { it.id }) {
                        //Requested planner exists -> mark it as synced
                        plannerRepository.setSyncedPlannerId(requestedId)
                    } else {
                        //Planner does not exists
                        //Get valid planner ID
                        val syncedPlannerId = plannerRepository.getSyncedPlannerId()
                        // Example: stored id "b" is gone, planners are [a, c]; synced id "c" keeps
                        // c, synced id "x" picks a, and an empty list sets nothing.
                        val plannerId: String? = if(syncedPlannerId in planners.map { it.id }) {
                            //Keep the planner that is still synced
                            syncedPlannerId
                        } else {
                            //Get another planner, if any
                            planners.firstOrNull()?.id
                        }

                        //Use valid planner
                        plannerId?.let {
                            // Writing the selected id re-triggers this combine; on that pass the
                            // id exists, so only the synced id is written again and the loop
                            // settles.
                            plannerRepository.setSelectedPlannerId(it)
                            plannerRepository.setSyncedPlannerId(it)
                        }
                    }
                } else {
                    // With sync off, an existing selection is left untouched and only a missing
                    // one is replaced by the first planner.
                    if (requestedId in planners.map { it.id }) {
                        //Requested planner exists -> nothing to do
                    } else {
                        //Requested planner does not exists -> select another
                        planners.firstOrNull()?.id?.let { plannerId ->
                            plannerRepository.setSelectedPlannerId(plannerId)
                        }
                    }
                }
            }.collect()
        }

        //Maintain selected timetable
        viewModelScope.launch {
            // Only a bundle unchanged for 300 ms is checked, so intermediate bundles, such as a
            // new planner id paired with the old timetable list, do not trigger a reselection.
            timetableBundleLive.asFlow().debounce(300).collect { bundle ->
                val requestedId = bundle?.timetableId ?: return@collect
                // Both kinds are pooled because the stored id may name either a planner timetable
                // or a collaborative one.
                val allTimetables = bundle.timetables + bundle.collaborativeTimetables
                if (requestedId in allTimetables.map { it.id }) {
                    //Requested timetable exists -> nothing to do
                } else {
                    //Requested timetable does not exists -> select another
                    ensureTimetableSelectedOrSelect()
                }
            }
        }

        //Reset reminders
        viewModelScope.launch {
            // Every non-null schedule, including one that differs only in lessons, triggers a full
            // reset of reminders.
            scheduleLive.asFlow().collect { scheduleData ->
                scheduleData ?: return@collect
                // A schedule without lessons is passed as an empty list, so reminders for events
                // and holidays are still reset.
                ReminderScheduler.resetReminders(
                    application,
                    scheduleData.events,
                    scheduleData.lessons ?: emptyList(),
                    scheduleData.holidays
                )
            }
        }
    }


    /** Navigation **/

    fun setNavigationIdentifier(navigationIdentifier: AppCategory) {
        // StateFlow skips values equal to the current one, so setting the same category twice
        // notifies collectors once.
        navigationState.value = navigationIdentifier
    }


    /** Misc **/

    // Emits only the lessons that belong to the given timetable
    private class CollaborativeTimetableFlow(
        private val source: Flow<List<CollaborativeLesson>>,
        private val timetableId: String
    ) : Flow<List<CollaborativeLesson>> {

        /**
         * Each collection subscribes to the source anew and wraps the downstream collector in the
         * filter.
         */
        override suspend fun collect(collector: FlowCollector<List<CollaborativeLesson>>) {
            source.collect(CollaborativeLessonFilter(collector, timetableId))
        }

        private class CollaborativeLessonFilter(
            private val collector: FlowCollector<List<CollaborativeLesson>>,
            private val timetableId: String
        ) : FlowCollector<List<CollaborativeLesson>> {
            /**
             * Lessons whose timetable is null never match and are dropped; an empty filtered list
             * is still emitted, so observers see that the timetable has no lessons.
             */
            override suspend fun emit(value: List<CollaborativeLesson>) {
                val filtered = value.filter { cLesson ->
                    cLesson.timetable?.id == timetableId
                }
                collector.emit(filtered)
            }
        }
    }

    /**
     * Used by selectedLessonsLive to narrow the shared collaborative lesson flow to one timetable
     * id.
     */
    private fun Flow<List<CollaborativeLesson>>.filterTimetable(timetableId: String): Flow<List<CollaborativeLesson>> {
        return CollaborativeTimetableFlow(this, timetableId)
    }
}
