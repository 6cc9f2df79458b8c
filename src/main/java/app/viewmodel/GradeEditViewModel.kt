/*
 * Backs a grade edit form: each field lives in its own MutableLiveData, read through getters and
 * changed through setters. The planner id stored in preferences becomes a Planner through
 * switchMap, and the subject and term lists follow it, so changing the preference swaps both
 * lists. loadGradeDetails fills the fields from a stored grade and remembers its id. saveGrade
 * needs that id, so it returns false until a load has found the grade. loadGrade instead adds a
 * grade under the selected planner.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asFlow
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import app.livedata.LiveDataCombiner
import app.planner.storage.Grade
import app.repository.GradeRepository
import app.repository.PlannerRepository
import app.repository.SubjectRepository
import app.repository.TermRepository
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.realm.Term
import java.time.LocalDate
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class  GradeEditViewModel(
    application: Application,
    private val plannerRepository: PlannerRepository,
    private val gradeRepository: GradeRepository,
    private val subjectRepository: SubjectRepository,
    private val termRepository: TermRepository,
) : AndroidViewModel(application) {

    //region LiveData
    private val categoryLiveData : MutableLiveData<Grade.GradeCategory> = MutableLiveData(Grade.GradeCategory.WRITTEN)
    private val scoreLiveData: MutableLiveData<Double?> = MutableLiveData<Double?>()
    private val maxScoreLiveData: MutableLiveData<Double> = MutableLiveData<Double>()
    private val subjectLiveData : MutableLiveData<Subject?> = MutableLiveData()
    private val dateLiveData : MutableLiveData<LocalDate> = MutableLiveData(LocalDate.now())
    private val noteLiveData : MutableLiveData<String> = MutableLiveData()

    private val termIdLiveData : MutableLiveData<Long?> = MutableLiveData()
    /**
     * Each new planner id drops the previous planner source and observes the repository's LiveData
     * for the new id.
     */
    private val selectedPlanner = plannerRepository.selectedPlannerPref.switchMap{plannerId: String -> findPlannerById(plannerId)}

    val subjectsLiveData = selectedPlanner.switchMap { findSubjectsForPlanner(it)}
    val termsLiveData = selectedPlanner.switchMap{ planner -> findTermsForPlanner(planner)}
    /**
     * Resolves the stored term id against the current term list through findTermById.
     */
    val termLiveData =LiveDataCombiner.combineTwo(termsLiveData, termIdLiveData){ terms, id-> findTermById(terms, id)}

    fun getCategoryLiveData(): LiveData<Grade.GradeCategory> {
        return categoryLiveData
    }

    fun getDateLiveData(): LiveData<LocalDate> {
        return dateLiveData
    }

    fun getScoreLiveData(): LiveData<Double?> {
        return scoreLiveData
    }

    fun getMaxScoreLiveData(): LiveData<Double> {
        return maxScoreLiveData
    }

    fun getSubjectLiveData(): LiveData<Subject?> {
        return subjectLiveData
    }

    fun getNoteLiveData(): LiveData<String> {
        return noteLiveData
    }
    //endregion

    private var selectedGradeId: String? = null

    private fun findPlannerById(plannerId: String): LiveData<Planner?>{
        return plannerRepository.getPlannerLiveData(plannerId)
    }

    /**
     * A null planner gives null; switchMap then observes no source, and the subject list keeps its
     * last value.
     */
    private fun findSubjectsForPlanner(planner: Planner?): LiveData<List<Subject>>?{
        var result: LiveData<List<Subject>>? = null
        if (null != planner)
            result = subjectRepository.observePlanner(planner.id)

        return result
    }

    private fun findTermsForPlanner(planner: Planner?): LiveData<List<Term>>? {
        return planner?.id?.let{ id ->
            termRepository.observeTermsForPlanner(id)
        }
    }

    /**
     * Null when the list is null or no term has a matching id, for example before the term list
     * arrives.
     */
    private fun findTermById(terms : List<Term>?, id : Long?) =
        terms?.firstOrNull{it.id == id}

    fun setCategory(category: Grade.GradeCategory) {
        categoryLiveData.value = category
    }

    fun setDate(date: LocalDate) {
        dateLiveData.value = date
    }

    fun setNote(note: String) {
        // postValue applies the note later on the main thread, so a read right after this call may
        // still see the old note.
        noteLiveData.postValue(note)
    }

    /**
     * Collects until the returned Job or viewModelScope is cancelled, or the next selection
     * replaces it, picking the subject again from each new list. An unknown id sets null.
     */
    fun selectSubject(subjectId: String): Job {
        // Stops the previous collector so an earlier selection cannot overwrite the subject chosen
        // here.
        subjectJob?.cancel()
        return viewModelScope.launch {
            subjectsLiveData.asFlow().collect {
                subjectLiveData.value = it.firstOrNull { it.id == subjectId }
            }
        }.also { subjectJob = it }
    }

    private var subjectJob: Job? = null

    fun setTermId(termId: Long){
        termIdLiveData.value = termId
    }

    /**
     * Returns false without storing when no planner is selected. Otherwise it attaches the planner
     * and reports whether the repository insert returned a non-null result.
     */
    suspend fun loadGrade(grade: Grade): Boolean {
        val planner = plannerRepository.getSelectedPlanner()
        if (null == planner)
            return false
        grade.planner = planner
        return gradeRepository.insertGradeRemoteOrLocal(grade) != null
    }

    fun loadGradeDetails(gradeId: String): Job {
        return viewModelScope.launch {
            // The job ends quietly and leaves every field unchanged when no planner is selected or
            // the grade is not found.
            val planner = plannerRepository.getSelectedPlanner() ?: return@launch

            val grade = gradeRepository.findGrade(planner, gradeId) ?: return@launch

            selectedGradeId = grade.id
            scoreLiveData.value = grade.value
            maxScoreLiveData.value = grade.weight
            dateLiveData.value = grade.date

            categoryLiveData.value = grade.category

            // A grade without a term stores null here, so termLiveData resolves to null.
            termIdLiveData.value = grade.term?.id
            subjectLiveData.value = grade.subject

            // A null note leaves the previously shown note in place.
            grade.note?.let{
                noteLiveData.value = it
            }
        }
    }

    /**
     * Returns false when no planner is selected or no grade has been loaded. Otherwise the
     * caller's grade takes the loaded id and the planner, and the result is whatever updateGrade
     * returns.
     */
    suspend fun saveGrade(grade: Grade): Any? {
        val planner = plannerRepository.getSelectedPlanner()
        if (null == planner)
            return false
        val gradeId = selectedGradeId
        if (null == gradeId)
            return false
        grade.id = gradeId
        grade.planner = planner
        return gradeRepository.updateGrade(grade)
    }
}
