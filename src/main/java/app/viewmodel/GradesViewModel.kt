/*
 * Exposes a planner's grades as LiveData, optionally narrowed to one term and sorted in a chosen
 * order. The planner, the term id and the sort order are three separate inputs. The switchMap and
 * combineTwo chains join them, so a new planner or term swaps the repository source, and a new
 * sort order re-sorts the current list. The class also acts as the TermSelector, publishing the
 * planner's terms and the selected term id.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import app.livedata.combineTwo
import app.planner.storage.Grade
import app.repository.GradeRepository
import app.repository.TermRepository
import app.subjects.SubjectListFragment.SortOrder
import app.terms.TermSelector
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Term

class GradesViewModel(
    application: Application,
    private val gradeRepository: GradeRepository,
    private val termRepository: TermRepository
) : AndroidViewModel(application), TermSelector {
    private val selectedPlanner = MutableLiveData<Planner?>()
    private val sortingInput = MutableLiveData<SortOrder>()
    private val selectedTermIdInput = MutableLiveData<Long?>()

    val termsForPlanner: LiveData<List<Term>> = selectedPlanner.switchMap { planner ->
        planner?.let { termRepository.observeTermsForPlanner(it.id) }
    }

    private val termPlannerPair = selectedTermIdInput.combineTwo(selectedPlanner) { termId, planner ->
        TermIdAndPlanner(termId, planner)
    }

    /**
     * A null or negative term id, such as -1, loads every grade of the planner; any other id loads
     * that term's grades only. A null planner yields null, so no grade source is attached.
     */
    private val gradesSource = termPlannerPair.switchMap { (termId, planner) ->
        planner?.id?.let { plannerId ->
            if (termId == null || termId < 0) {
                gradeRepository.plannerGrades(plannerId)
            } else {
                gradeRepository.termGrades(plannerId, termId)
            }
        }
    }

    /**
     * sortGrades returns null while the grade list is still null, so observers get SortedGrades
     * only once grades exist.
     */
    val sortedGrades = gradesSource.combineTwo(sortingInput) { grades, sorting ->
        sortGrades(grades, sorting)
    }

    override val selectedTermId: LiveData<Long?> = selectedTermIdInput
    override val terms: LiveData<List<Term>> = termsForPlanner

    override fun setSelectedTermId(id: Long?) {
        selectedTermIdInput.value = id
    }

    fun selectPlanner(planner: Planner?) {
        selectedPlanner.value = planner
    }

    fun setSorting(sorting: SortOrder) {
        // postValue, unlike the setValue calls in the other setters, may be called off the main
        // thread, and the new order arrives later on the main thread.
        sortingInput.postValue(sorting)
    }

    /**
     * Returns the sorted copy together with the order that produced it.
     */
    private fun sortGrades(list: List<Grade>?, sorting: SortOrder?): SortedGrades? {
        if (list == null) return null
        // RECENT puts the newest date first and OLDER the oldest. A null or any other order
        // falls back to subject name.
        val sorted = when (sorting) {
            SortOrder.RECENT -> list.sortedWith(GradeDateDescComparator())
            SortOrder.OLDER -> list.sortedWith(GradeDateComparator())
            SortOrder.HIGHER -> list.sortedWith(GradeValueDescComparator())
            SortOrder.LOWER -> list.sortedWith(GradeValueComparator())
            else -> list.sortedWith(SubjectNameComparator())
        }
        return SortedGrades(sorted, sorting)
    }

    /**
     * sorting is the order actually requested, so a null value here means the subject-name
     * fallback was used.
     */
    inner class SortedGrades(val grades: List<Grade>, val sorting: SortOrder?)

    /**
     * Lets the grade source switch on both inputs as one value, destructured in the gradesSource
     * lambda.
     */
    private data class TermIdAndPlanner(
        val termId: Long?,
        val planner: Planner?
    )

    private class GradeDateComparator : Comparator<Grade> {
        override fun compare(o1: Grade, o2: Grade) = compareValues(o1.date, o2.date)
    }

    private class GradeValueComparator : Comparator<Grade> {
        override fun compare(o1: Grade, o2: Grade) = compareValues(o1.value, o2.value)
    }

    private class SubjectNameComparator : Comparator<Grade> {
        /**
         * compareValues ranks null below any name, so grades with no subject or no subject name
         * come first.
         */
        override fun compare(o1: Grade, o2: Grade) =
            compareValues(o1.subject?.name, o2.subject?.name)
    }

    /**
     * Swaps the arguments of GradeDateComparator to reverse it, which gives newest first for
     * RECENT.
     */
    private class GradeDateDescComparator : Comparator<Grade> {
        override fun compare(o1: Grade, o2: Grade) = compareValues(o2.date, o1.date)
    }

    private class GradeValueDescComparator : Comparator<Grade> {
        override fun compare(o1: Grade, o2: Grade) = compareValues(o2.value, o1.value)
    }
}
