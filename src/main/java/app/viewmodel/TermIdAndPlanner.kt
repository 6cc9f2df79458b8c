package app.viewmodel

import zalbevik.android.gradehelper.realm.Planner

/**
 * Both fields may be null, shared by the view models that key on a term and a planner.
 */
data class TermIdAndPlanner(val termId: Long?, val planner: Planner?)
