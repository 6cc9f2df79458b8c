/*
 * Immutable value bundling a nullable planner list, a selected planner id and three nullable sync
 * and export flags.
 */
package app.viewmodel

import zalbevik.android.gradehelper.realm.Planner

data class PlannerViewUiState(
    val planners: List<Planner>?,
    val selectedPlannerId: String?,
    val isRealmSyncing: Boolean?,
    val isRealmSyncSuggestionVisible: Boolean?,
    val isRealmExportSuggestionVisible: Boolean?
)
