package app.terms

import androidx.lifecycle.LiveData
import zalbevik.android.gradehelper.realm.Term

/**
 * A view model that holds the terms of the selected planner and which one is selected (null: the
 * whole year).
 */
interface TermSelector {
    val selectedTermId: LiveData<Long?>
    val terms: LiveData<List<Term>>
    fun setSelectedTermId(id: Long?)
}
