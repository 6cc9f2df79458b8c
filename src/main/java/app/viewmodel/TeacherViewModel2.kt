/*
 * Exposes the teacher list for the planner that setPlanner last supplied, using switchMap to swap
 * to the repository's teachers for that planner's id. A null planner or id yields no source, so
 * the list keeps its previous value.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import app.repository.TeacherRepository
import zalbevik.android.gradehelper.realm.Planner

class TeacherViewModel2(application: Application, private val teacherRepository: TeacherRepository) : AndroidViewModel(
    application
) {

    private val selectedPlanner : MutableLiveData<Planner?> = MutableLiveData()
    val teachersLiveData = selectedPlanner.switchMap { findTeachersForPlanner(it) }

    private fun findTeachersForPlanner(planner: Planner?) =
        planner?.id?.let{plannerId ->
            teacherRepository.getTeachers(plannerId)
        }


    fun setPlanner(planner: Planner?){
        selectedPlanner.value = planner
    }
}
