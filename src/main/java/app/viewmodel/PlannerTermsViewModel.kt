/*
 * Follows the selected-planner preference to that planner and then to its terms, and saves an
 * edited term list back to the planner. Each switchMap swaps its source when its input changes, so
 * a new selection replaces both the planner and the terms sources.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.asFlow
import androidx.lifecycle.switchMap
import app.repository.PlannerRepository
import app.repository.TermRepository
import zalbevik.android.gradehelper.realm.Term
import kotlinx.coroutines.flow.first

class PlannerTermsViewModel(
    application: Application,
    private val plannerRepository: PlannerRepository,
    private val termRepository: TermRepository
) : AndroidViewModel(application) {
    private val plannerId = plannerRepository.selectedPlannerPref

    private val planner = plannerId.switchMap { plannerRepository.getPlannerLiveData(it) }

    val terms = planner.switchMap {
        it?.id?.let(termRepository::observeTermsForPlanner)
    }

    suspend fun saveTerms(terms: List<Term>): Boolean {
        if (terms.isEmpty()) return false
        // Suspends until the planner LiveData emits its first value; a null planner, like an empty
        // list, returns false without saving.
        val planner = planner.asFlow().first() ?: return false
        // Builds a new Term from each input and ties it to the current planner before handing the
        // list to the repository.
        val newTerms = terms.map { Term(it).apply { this.planner = planner } }
        return termRepository.saveTermsForPlanner(planner.id, newTerms)
    }
}
