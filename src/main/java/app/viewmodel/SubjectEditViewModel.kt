/*
 * Backs a screen that creates or edits a subject within the currently selected planner. The
 * selected planner id drives a switchMap chain that loads the planner and then its terms and
 * teachers, and the ids the user picked are combined with those lists to give the filtered terms
 * and teachers. loadSubject fills the editable fields from a stored subject and the setters change
 * them. createSubject and updateSubject copy the planner and the filtered selections into the
 * passed subject before saving it, and updateSubject needs loadSubject to have delivered a subject
 * first.
 */
package app.viewmodel

import android.app.Application
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import app.livedata.LiveDataCombiner
import app.repository.PlannerRepository
import app.repository.SubjectRepository
import app.repository.TeacherRepository
import app.repository.TermRepository
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.realm.Teacher
import zalbevik.android.gradehelper.realm.Term
import java.util.UUID
import kotlinx.coroutines.launch

class SubjectEditViewModel(
    application: Application,
    private val plannerRepository: PlannerRepository,
    private val subjectRepository: SubjectRepository,
    private val termRepository: TermRepository,
    private val teacherRepository: TeacherRepository
): AndroidViewModel(application) {
    /**
     * Null until loadSubject finds a subject, and while it is null updateSubject returns false.
     */
    private val subjectLiveData = MutableLiveData<Subject?>()
    /**
     * Starts at the orange color resource, so a new subject has a color before the user picks one.
     */
    private val colorLiveData = MutableLiveData(ContextCompat.getColor(application, R.color.orange))
    private val nameLiveData = MutableLiveData<String?>()
    private val noteLiveData = MutableLiveData<String?>()
    /**
     * The ids chosen here, not the planner's full lists, decide which terms and teachers get
     * saved.
     */
    private val selectedTermsLiveData = MutableLiveData<List<Long>?>()
    private val selectedTeachersLiveData = MutableLiveData<List<String>?>()

    private val plannerIdsLiveData = plannerRepository.selectedPlannerPref
    /**
     * Each new planner id swaps the source to that planner's LiveData. A null planner makes the
     * two maps below return null, which leaves their results without a source.
     */
    private val selectedPlannerLiveData = plannerIdsLiveData.switchMap { plannerLiveDataById(it) }
    private val termsForPlannerLiveData = selectedPlannerLiveData.switchMap { termsForPlanner(it) }
    private val teachersForPlannerLiveData = selectedPlannerLiveData.switchMap { teachersForPlanner(it) }

    /**
     * A selected id whose term is not among the planner's terms is dropped from the result.
     */
    private val filteredTermsLiveData = LiveDataCombiner.combineTwo(selectedTermsLiveData,
        termsForPlannerLiveData ) { selectedIds, terms -> filterTerms(selectedIds, terms) }
    private val filteredTeachersLiveData = LiveDataCombiner.combineTwo(selectedTeachersLiveData,
        teachersForPlannerLiveData) { selectedIds, terms -> filterTeachers(selectedIds, terms) }


    val subject: LiveData<Subject?>
        get() = subjectLiveData

    fun teachersLiveData(): LiveData<List<Teacher>> {
        return teachersForPlannerLiveData
    }

    val termsForPlanner: LiveData<List<Term>>
        get() = termsForPlannerLiveData

    val filteredTerms: LiveData<List<Term>>
        get() = filteredTermsLiveData

    val color: LiveData<Int>
        get() = colorLiveData

    val note: LiveData<String?>
        get() = noteLiveData

    val filteredTeachers: LiveData<List<Teacher>>
        get() = filteredTeachersLiveData

    private fun plannerLiveDataById(id: String): LiveData<Planner?> {
        return plannerRepository.getPlannerLiveData(id)
    }

    /**
     * Keeps the teachers whose id is in ids, in the order of teachers: ids [a, c] and teachers [a,
     * b, c] give [a, c]. Null teachers or null ids give an empty list.
     */
    private fun filterTeachers(ids: List<String>?, teachers: List<Teacher>?): List<Teacher> {
        teachers?.let {
            val filtered: MutableList<Teacher> = mutableListOf()
            it.forEach {
                val id = it.id
                if( ids?.contains(id) == true) {
                    filtered.add(it)
                }
            }

            return filtered;
        }

        return listOf()
    }

    private fun filterTerms(ids: List<Long>?, terms: List<Term>?): List<Term> {
        terms?.let {
            val filtered: MutableList<Term> = mutableListOf()
            it.forEach {
                val id = it.id
                if( ids?.contains(id) == true) {
                    filtered.add(it)
                }
            }

            return filtered;
        }

        return listOf()
    }

    private fun teachersForPlanner(planner: Planner?): LiveData<List<Teacher>>? {
        return planner?.let {
            teacherRepository.getTeachers(it.id)
        }
    }

    private fun termsForPlanner(planner: Planner?): LiveData<List<Term>>? {
        return planner?.id?.let {
            termRepository.observeTermsForPlanner(it)
        }
    }

    /**
     * Runs in viewModelScope and returns its Job. It does nothing if no planner is selected or the
     * subject is not found, and it only overwrites name and note when the subject has them.
     */
    fun loadSubject(subjectId: String) =
        viewModelScope.launch {
            val planner = plannerRepository.getSelectedPlanner() ?: return@launch
            subjectRepository.findSubjectByPlannerAndId(planner.id, subjectId)?.let { subject ->
                subjectLiveData.value = subject
                colorLiveData.value = subject.color
                subject.name?.let {
                    nameLiveData.value = it
                }
                subject.note?.let {
                    noteLiveData.value = it
                }
                selectedTermsLiveData.value = subject.terms?.map {
                    it.id
                }
                selectedTeachersLiveData.value = subject.teachers?.map {
                    it.id
                }
            }
        }

    /**
     * postValue applies the color later on the main thread, so color can still show the old value
     * right after this call.
     */
    fun setColor(color: Int) {
        colorLiveData.postValue(color)
    }

    fun setNote(note: String) {
        noteLiveData.postValue(note)
    }

    /**
     * Sets value directly, so this must be called on the main thread.
     */
    fun setSelectedTeachers(teachers: List<Teacher>) {
        selectedTeachersLiveData.value = teachers.map { it.id }
    }

    fun setTerms(terms: List<Term>) {
        selectedTermsLiveData.value = terms.map { it.id }
    }

    /**
     * Gives the subject a fresh random UUID and the selected planner, and a null filtered value
     * saves no terms or teachers. Returns false when no planner is selected or saveSubject returns
     * null.
     */
    suspend fun createSubject(subject: Subject): Boolean {
        val planner = plannerRepository.getSelectedPlanner() ?: return false;

        val terms = filteredTermsLiveData.value ?: listOf()
        val teachers = filteredTeachersLiveData.value ?: listOf()

        subject.id = UUID.randomUUID().toString()
        subject.planner = planner
        subject.terms = terms.toList()
        subject.teachers = teachers.toList()

        return subjectRepository.saveSubject(subject) != null
    }

    /**
     * Keeps the loaded subject's id and a copy of its extras, so the saved subject carries the
     * loaded subject's identity.
     */
    suspend fun updateSubject(subject: Subject): Boolean {
        val currentSubject = subjectLiveData.value ?: return false
        val planner = plannerRepository.getSelectedPlanner() ?: return false;

        val terms = filteredTermsLiveData.value ?: listOf()
        val teachers = filteredTeachersLiveData.value ?: listOf()

        subject.id = currentSubject.id
        subject.planner = planner
        subject.terms = terms.toList()
        subject.teachers = teachers.toList()
        subject.extras = currentSubject.extras?.toMap()

        return subjectRepository.saveSubjectRemoteOrLocal(subject)
    }

}
