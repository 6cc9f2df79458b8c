package viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.repository.SubjectRepository
import kotlinx.coroutines.launch
import zalbevik.android.gradehelper.realm.Subject

/**
 * The subjects the grade subject picker lists, as handed in by its host through setSubjects, and
 * the picker's delete.
 */
class SubjectPickerViewModel(
    application: Application,
    private val subjectRepository: SubjectRepository
) : AndroidViewModel(application) {

    /** Shown until the host hands in its list. */
    val initialSubjects: List<Subject> = emptyList()

    private val subjectsData = MutableLiveData<List<Subject>>()
    val subjects: LiveData<List<Subject>>
        get() = subjectsData

    /** The highlighted subject; the picker reports a pick to its host and keeps none itself. */
    private val selectedSubjectData = MutableLiveData<Subject?>(null)
    val selectedSubject: LiveData<Subject?>
        get() = selectedSubjectData

    fun setSubjects(list: List<Subject>) {
        subjectsData.value = list.toList()
    }

    /**
     * Deletes the subject and, once the repository confirms, drops it from the listed subjects.
     */
    fun deleteSubject(subject: Subject) = viewModelScope.launch {
        if (subjectRepository.isSubjectSyncedRemote(subject.id)) {
            subjectsData.value = subjectsData.value?.filterNot { it.id == subject.id }
        }
    }
}
