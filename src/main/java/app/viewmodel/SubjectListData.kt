package app.viewmodel

import app.planner.storage.Grade
import app.timetable.LessonWithOccurrenceIdAndDate
import zalbevik.android.gradehelper.realm.Subject

/**
 * The subjects overview: subjects and grades of the selected term, and each subject's next lesson
 * within 30 days keyed by subject id.
 */
data class SubjectListData(
    val subjects: List<Subject>,
    val grades: List<Grade>,
    val averages: Map<String, LessonWithOccurrenceIdAndDate>
)
