package app.repository

import zalbevik.android.gradehelper.realm.Event
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class EventRepository {
    private fun getSubjectsFlow(): Flow<List<Any>> {
        return flowOf<List<Any>>()
    }

    fun getSubjectsFromRealm(): Flow<List<Any>> {
        return flowOf<List<Any>>()
    }

    fun getEventsFromRealm(): Flow<List<Event>> {
        return flowOf<List<Event>>()
    }

    private fun saveToRealm(data: List<Any>) = Unit

    // Persists the source data once it has been stable for a second.
    fun reloadFromSource(scope: CoroutineScope) {
        scope.launch {
            // debounce drops any value followed by another within 1000 ms, so only values that
            // stay current that long get saved.
            getSubjectsFlow().debounce(1000).collect { data -> saveToRealm(data) }
        }
    }

    private fun getSubjectsInDateRange(start: LocalDate, end: LocalDate): Flow<List<Event>> {
        // Both bounds are inclusive; if start is after end the range is empty and no event passes.
        return getEventsFromRealm().map { events -> events.filter { it.date in start..end } }
    }

    private fun getSubjectsFromDate(date: LocalDate): Flow<List<Event>> {
        return getEventsFromRealm().map { events -> events.filter { it.date >= date } }
    }

    private fun getSubjectsToDate(date: LocalDate): Flow<List<Event>> {
        return getEventsFromRealm().map { events -> events.filter { it.date <= date } }
    }

    fun getSubjects(from: LocalDate?, to: LocalDate?, scope: CoroutineScope): Flow<List<Event>> {
        // Both bounds must be checked first; a null bound leaves that side open, and with neither
        // set events come back unfiltered.
        return if (from != null && to != null) {
            getSubjectsInDateRange(from, to)
        } else if (from != null) {
            getSubjectsFromDate(from)
        } else if (to != null) {
            getSubjectsToDate(to)
        } else {
            getEventsFromRealm()
        }
    }

    fun getSubjectsByPlanner(planner: String, scope: CoroutineScope): Flow<List<Event>> {
        // Events without a planner never match, because a null plannerId never equals the given
        // id.
        return getEventsFromRealm().map { events ->
            events.filter { it.planner?.plannerId == planner }
        }
    }

    fun getEventsByPlanner(plannerId: String): Flow<List<Event>> {
        return getEventsFromRealm().map { events ->
            events.filter { it.planner?.plannerId == plannerId }
        }
    }

    fun getEvent(eventId: String, plannerId: String, scope: CoroutineScope): Flow<Event?> {
        return getEventsFromRealm().map { events ->
            events.find { it.id == eventId && it.planner?.plannerId == plannerId }
        }
    }

    private fun concatLists(list1: List<Any>, list2: List<Any>, list3: List<Any>): List<Any> {
        // Items keep their order and duplicates are kept.
        return buildList {
            addAll(list1)
            addAll(list2)
            addAll(list3)
        }
    }

    // When the flag is set the second list is used, falling back to an empty list.
    private fun selectList(useFirst: Boolean, list1: List<Any>?, list2: List<Any>?): List<Any>? {
        return if (useFirst) {
            list2 ?: emptyList()
        } else {
            list1
        }
    }
}
