/*
 * Merges repository flows and a stored boolean preference into one PlannerViewUiState stream, and
 * passes planner lookups and changes to the repositories. uiState is rebuilt whenever any of its
 * five inputs emits. migrationCardAvailable and cardVisible are intermediate combines that feed
 * it. removePlanner and renamePlanner look the planner up by id first and return false when none
 * matches. savePlanner also creates two blank terms.
 */
package app.viewmodel

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.asFlow
import androidx.lifecycle.viewModelScope
import app.livedata.BooleanPreference
import app.repository.PlannerRepository
import app.repository.TermRepository
import settings.AppSettings
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Term
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.withContext

class PlannerViewModel(
    application: Application,
    private val plannerRepository: PlannerRepository,
    private val termRepository: TermRepository
) : AndroidViewModel(application) {

    private val preferences: SharedPreferences = AppSettings.getPreferences(application)
    /**
     * This stored flag feeds both card streams. Once it is true, both the migration suggestion and
     * the export suggestion stay off.
     */
    private val migrationCardHidden = BooleanPreference(
        sharedPrefs = preferences,
        key = "pref_sync_migration_card_hidden",
        defValue = false
    )

    private val planners = plannerRepository.combinedPlanners
    private val terms = plannerRepository.selectedPlannerPref

    /**
     * Both fields expose the same repository syncState. Below, plannersFlow is read as whether
     * sync is enabled.
     */
    val plannersFlow = plannerRepository.syncState
    val termsFlow = plannerRepository.syncState

    /**
     * combine emits nothing until each of its four inputs has emitted at least once.
     */
    private val migrationCardAvailable = combine(
        planners,
        plannerRepository.localPlanners,
        plannersFlow,
        migrationCardHidden.asFlow()
    ) { plannersWrapper, localPlanners, isSyncEnabled, isDismissed ->
        if (plannersWrapper != null && localPlanners != null) {
            // The migration card is offered when sync is enabled and some local planners are missing from the loaded ones
            if (isDismissed) return@combine false

            // Holds the local planners whose id is absent from the loaded list. For example, local
            // ids a, b, c and loaded ids a, c leave [b], so with sync on the card is available.
            val union = localPlanners.filter { local ->
                !plannersWrapper.data.any { remote -> remote.id == local.id }
            }
            union.isNotEmpty() && isSyncEnabled
        } else false
    }.distinctUntilChanged()

    /**
     * Callers set this public state. It starts false, so the export suggestion stays hidden until
     * someone sets it to true.
     */
    val cardHiddenState = MutableStateFlow(false)

    /**
     * The result is true only when cardHiddenState is true and the stored dismissal flag is false.
     */
    private val cardVisible = combine(
        cardHiddenState,
        migrationCardHidden.asFlow()
    ) { hiddenState, dismssed ->
        !dismssed && hiddenState
    }

    /**
     * The first state appears only after all five inputs have emitted.
     */
    val uiState: Flow<PlannerViewUiState> =
        combine(
            plannerRepository.combinedPlanners,
            terms.asFlow(),
            plannersFlow,
            migrationCardAvailable,
            cardVisible
        ) { plannersWrapper, selectedTerms, isSyncEnabled, migrationCardAvailable, cardVisible ->
            PlannerViewUiState(
                planners = plannersWrapper.data,
                selectedPlannerId = selectedTerms,
                isRealmSyncing = isSyncEnabled,
                isRealmSyncSuggestionVisible = migrationCardAvailable,
                isRealmExportSuggestionVisible = cardVisible
            )
        }



    suspend fun getPlannerById(plannerId: String) = plannerRepository.findPlannerById(plannerId)

    /**
     * The body runs in viewModelScope's context. It returns deletePlanner's result, or false for
     * an unknown id.
     */
    suspend fun removePlanner(plannerId: String) = withContext(viewModelScope.coroutineContext) {
        val planner = plannerRepository.findPlannerById(plannerId)
        if (planner != null) {
            plannerRepository.deletePlanner(planner)
        } else false
    }


    suspend fun savePlanner(planner: Planner): Boolean {
        // The planner is saved first. The terms below are then saved whatever this returns.
        val newPlanner = plannerRepository.savePlanner(planner)
        val plannerId = planner.id
        // Two terms, numbered 1 and 2, with their other fields null, are created for the new
        // planner.
        val termsToSave = listOf(
            Term(1, planner, null, null, null),
            Term(2, planner, null, null, null)
        )
        termRepository.saveTermsForPlanner(plannerId, termsToSave)

        // The result reflects only the planner save, not the term save.
        return newPlanner != null
    }

    /**
     * Returns false when no planner has this id. Otherwise it returns updatePlanner's result.
     */
    suspend fun renamePlanner(plannerId: String, plannerName: String): Boolean = withContext(viewModelScope.coroutineContext) {
        val planner = plannerRepository.findPlannerById(plannerId)
        // A renamed copy: the found planner is the one the shown list holds, and changed in place
        // the new list would equal the old one and never reach the screen.
        if (planner != null) {
            plannerRepository.updatePlanner(planner.copy(name = plannerName))
        } else false

    }

}
