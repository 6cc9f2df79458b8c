/*
 * Extension helpers that build each kind of DAO on this Realm with an optional owner id, plus
 * converters from query results to LiveData and from plain lists to RealmList.
 */
package app.planner.storage

import dao2.AttendanceDao
import dao2.ExamDao
import dao2.GradeDao
import dao2.HolidayDao
import dao2.HomeworkDao
import dao2.LessonDao
import dao2.LessonOccurrenceDao
import dao2.PlannerDao
import dao2.StepDao
import dao2.SubjectDao
import dao2.TeacherDao
import dao2.TermDao
import dao2.TimetableDao
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmResults

/**
 * Each factory passes the id through unchanged, and the default null leaves it to the DAO to
 * decide what an unscoped instance covers.
 */
fun Realm.plannerDao(plannerId: String? = null): PlannerDao {
    return PlannerDao(this, plannerId)
}

fun Realm.homeworkDao(plannerId: String? = null): HomeworkDao {
    return HomeworkDao(this, plannerId)
}

fun Realm.examDao(plannerId: String? = null): ExamDao {
    return ExamDao(this, plannerId)
}

fun Realm.lessonDao(plannerId: String? = null): LessonDao {
    return LessonDao(this, plannerId)
}

fun Realm.timetableDao(plannerId: String? = null): TimetableDao {
    return TimetableDao(this, plannerId)
}

fun Realm.subjectDao(plannerId: String? = null): SubjectDao {
    return SubjectDao(this, plannerId)
}

fun Realm.teacherDao(plannerId: String? = null): TeacherDao {
    return TeacherDao(this, plannerId)
}

fun Realm.termDao(plannerId: String? = null): TermDao {
    return TermDao(this, plannerId)
}

fun Realm.gradeDao(planner: String? = null): GradeDao {
    return GradeDao(this, planner)
}

fun Realm.attendanceDao(planner: String? = null): AttendanceDao {
    return AttendanceDao(this, planner)
}

fun Realm.holidayDao(planner: String? = null): HolidayDao {
    return HolidayDao(this, planner)
}

fun Realm.stepDao(planner: String? = null): StepDao {
    return StepDao(this, planner)
}

/**
 * Unlike the others, this factory is scoped by a timetable id rather than a planner id.
 */
fun Realm.lessonOccurrenceDao(timetableId: String? = null): LessonOccurrenceDao =
    LessonOccurrenceDao(this, timetableId)

/**
 * Observers receive the results only while they are active, as RealmLiveData adds and removes its
 * listener.
 */
fun <T> RealmResults<T>.toLiveData(): RealmLiveData<T> {
    return RealmLiveData(this)
}

fun <T> toRealmList(list: List<T>): RealmList<T> {
    // The no-argument constructor makes an unmanaged list; elements are added in order with
    // duplicates kept, and an empty input gives an empty list.
    val realmList = RealmList<T>()
    realmList.addAll(list)
    return realmList
}
