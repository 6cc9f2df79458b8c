package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import app.livedata.LiveDataCombiner
import app.repository.PlannerRepository
import app.repository.TeacherRepository
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Teacher

class TeacherViewModel(
        application: Application,
        private val plannerRepository: PlannerRepository,
        private val teacherRepository: TeacherRepository
) : AndroidViewModel(application) {
    private val selectedPlannerId = plannerRepository.selectedPlannerPref
    private val selectedTeacherId = MutableLiveData<String>()

    private val planner = Transformations.switchMap(selectedPlannerId, ::loadPlanner)
    /**
     * Pairs the current planner with the chosen teacher id, so a change to either one makes the
     * teacher load again.
     */
    private val plannerWithTeacherId = LiveDataCombiner.combineTwo(planner, selectedTeacherId, ::createPlannerWithTeacherId)
    private val teacher = Transformations.switchMap(plannerWithTeacherId, ::loadTeacher)

    private fun loadPlanner(id: String): LiveData<Planner?> {
        return plannerRepository.getPlannerLiveData(id)
    }

    data class PlannerWithTeacherId(
            val planner: Planner?,
            val teacherId: String?
    )

    private fun createPlannerWithTeacherId(planner: Planner?, s: String?) =
            PlannerWithTeacherId(planner, s)

    /**
     * Teacher lookups need both a planner id and a teacher id. Null is returned when either is
     * missing.
     */
    private fun loadTeacher(it: PlannerWithTeacherId): LiveData<Teacher?>? {
        return if (it.planner != null && it.teacherId != null) {
            teacherRepository.getTeacher(it.planner.id, it.teacherId)
        } else {
            null
        }
    }

    suspend fun saveTeacher(): Boolean {
        val teacher = teacher.value ?: return false
        
        return teacherRepository.deleteTeacher(teacher)
    }

    fun getTeacher(): LiveData<Teacher?> {
        return teacher
    }

    fun selectTeacher(teacherId: String) {
        selectedTeacherId.value = teacherId
    }

    /**
     * Returns null when no teacher is loaded or the repository reports that the update failed.
     */
    suspend fun toggleTeacherFlag(): Teacher? {
        val teacher = teacher.value ?: return null
        // The flag is flipped on a new Teacher built from the current one. That object is returned
        // only after a successful update.
        val updatedTeacher = Teacher(teacher).apply {
            isFlagged = !isFlagged
        }
        val updated = teacherRepository.updateTeacher(updatedTeacher)
        return if (updated) updatedTeacher else null
    }
}
