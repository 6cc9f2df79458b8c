/*
 * Exposes the subjects of the currently selected planner as a chain of LiveData built with
 * switchMap. The selected-planner preference picks a planner LiveData, and that planner picks its
 * subject LiveData. filteredSubjects combines that list with the search query. A new query or a
 * new subject list re-runs the match.
 */
package app.viewmodel2

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import app.livedata.combineTwo
import app.repository.PlannerRepository
import app.repository.SubjectRepository
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Subject
import kotlinx.coroutines.launch

class PlannerSubjectViewModel(
    application: Application,
    private val plannerRepository: PlannerRepository,
    private val subjectRepository: SubjectRepository
): AndroidViewModel(application) {

    private val searchQuery = MutableLiveData<String?>(null)

    private val planner = plannerRepository.selectedPlannerPref
        .switchMap { findPlanner(it) }

    /**
     * For a null planner, subjectsOfPlanner returns null, and switchMap then has no source, so
     * subjects emits nothing until a planner exists.
     */
    val subjects = planner
        .switchMap { subjectsOfPlanner(it) }

    /**
     * The result is a single Subject or null, not a filtered list. It is the first subject whose
     * name equals the query exactly, and a null query matches only subjects with a null name.
     */
    val filteredSubjects = subjects
        .combineTwo(searchQuery) { list, s -> findSubjectByName(list, s) }

    var subjectList: List<Subject> = emptyList()
        set(state) {
            // The setter stores a copy, so later changes to the caller's list do not show up here.
            field = state.toList()
        }


    /**
     * The work runs in viewModelScope, so it is cancelled when the ViewModel is cleared. The
     * returned Job lets callers wait on it.
     */
    fun saveSubject(subject: Subject) = viewModelScope.launch {
        subjectRepository.isSubjectSynced(subject)
    }

    fun setSearchQuery(s: String?) {
        // Setting the value goes through LiveData.setValue, so this has to be called on the main
        // thread.
        searchQuery.value = s
    }



    private fun findPlanner(id: String) =
        plannerRepository.getPlannerLiveData(id)

    private fun subjectsOfPlanner(planner: Planner?) =
        planner?.let {
            subjectRepository
                .observePlanner(it.id)
        }

    private fun findSubjectByName(list: List<Subject>?, s: String?) =
        list?.firstOrNull { it.name == s }
}
