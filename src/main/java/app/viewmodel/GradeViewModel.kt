/*
 * Holds one selected grade and exposes each of its fields as a separate LiveData, so a screen can
 * observe the note, subject, term, value, weight, category and date on their own. setGrade is the
 * only writer. It pushes a grade into the source LiveData and records its id, and every mapped
 * stream then re-emits from that value. deleteGrade reads the current grade back as a flow and
 * passes it to the repository.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import androidx.lifecycle.asFlow
import app.planner.storage.Grade
import app.planner.storage.Grade.GradeCategory
import app.repository.GradeRepository
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.realm.Term
import java.time.LocalDate
import kotlinx.coroutines.flow.first

class GradeViewModel(
    application: Application,
    private val gradeRepository: GradeRepository,
) : AndroidViewModel(application) {
    /**
     * Id of the grade last given to setGrade. It is null until the first call, and only this class
     * can change it.
     */
    var selectedGradeName: String? = null
        private set
    /**
     * This is the single source for every mapped stream below. It holds no value until setGrade
     * runs, so observers of the derived LiveData receive nothing before then.
     */
    private val gradesLiveData = MutableLiveData<Grade>()
    /**
     * Each map runs its getter again for every new grade, and only while the result is observed.
     */
    private val gradeValue = gradesLiveData.map(this::getValue)
    private val subject = gradesLiveData.map(this::getSubject)
    private val gradeType = gradesLiveData.map(this::getType)
    private val gradeDate = gradesLiveData.map(this::getDate)
    private val term = gradesLiveData.map(this::getTerm)
    /**
     * Although the stream is called maximum, it reads the grade's weight field.
     */
    private val gradeMaximum = gradesLiveData.map(this::getMaximum)
    private val gradeTitle = gradesLiveData.map(this::getTitle)

    private fun getTitle(h: Grade): String? = h.note
    private fun getSubject(h: Grade): Subject? = h.subject
    private fun getTerm(h: Grade): Term? = h.term
    private fun getValue(h: Grade): Double = h.value
    private fun getMaximum(h: Grade): Double = h.weight
    private fun getType(h: Grade): GradeCategory? = h.category
    private fun getDate(h: Grade): LocalDate = h.date

    fun setGrade(grade: Grade) {
        gradesLiveData.value = grade
        // The id is stored after the LiveData update. Observers that react synchronously to the
        // new grade still see the previous id.
        selectedGradeName = grade.id
    }

    fun getGradeValue(): LiveData<Double> = gradeValue
    fun getSubject(): LiveData<Subject?> = subject
    fun getGradeType(): LiveData<GradeCategory?> = gradeType
    fun getGradeDate(): LiveData<LocalDate> = gradeDate
    fun getTerm(): LiveData<Term?> = term
    fun getGradeMaximum(): LiveData<Double> = gradeMaximum
    fun getGradeTitle(): LiveData<String?> = gradeTitle

    /**
     * first() suspends until some grade has been set. The result tells whether deleteGrade removed it.
     */
    suspend fun deleteGrade():Boolean {
        // The LiveData flow emits the grade already held, so first() returns at once after
        // setGrade has been called.
        val grade = gradesLiveData.asFlow().first() ?: return false
        return gradeRepository.deleteGrade(grade)
    }

}
