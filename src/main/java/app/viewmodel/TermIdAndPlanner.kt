package app.viewmodel

import zalbevik.android.gradehelper.realm.Planner

/**
 * Both fields may be null, and the class is visible only in this file.
 */
private data class TermIdAndPlanner(val termId: Long?, val planner: Planner?)
