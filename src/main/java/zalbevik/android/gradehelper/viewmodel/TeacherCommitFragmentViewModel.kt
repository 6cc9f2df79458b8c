package zalbevik.android.gradehelper.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import app.repository.PlannerRepository
import app.repository.TeacherRepository
import zalbevik.android.gradehelper.realm.Teacher

/**
 * The teacher being added or edited (CommitActivity entity type 7) in the selected planner.
 */
class TeacherCommitFragmentViewModel(
    application: Application,
    private val plannerRepository: PlannerRepository,
    private val teacherRepository: TeacherRepository
) : AndroidViewModel(application) {

    private val teacherId = MutableLiveData<String?>()

    /** The edited teacher; null while adding one. */
    val teacher: LiveData<Teacher?> = teacherId.switchMap { id ->
        teacherRepository.getTeacher(plannerRepository.getSelectedPlannerId(), id ?: "")
    }

    fun setTeacherId(id: String?) {
        teacherId.value = id
    }

    /** Adds the teacher to the selected planner, or updates it when it is the edited one. */
    suspend fun saveTeacher(teacher: Teacher): Boolean {
        val planner = plannerRepository.getPlannerOrDefault(plannerRepository.getSelectedPlannerId()) ?: return false
        teacher.planner = planner
        return if (teacherId.value == null) teacherRepository.insertTeacher(teacher) != null
        else teacherRepository.updateTeacher(teacher)
    }
}
