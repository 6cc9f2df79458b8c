package dao

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.map
import app.planner.storage.RealmManager
import app.planner.storage.toLiveData
import cache.ReminderRealm
import dao2.RealmDao
import io.realm.Realm
import io.realm.exceptions.RealmPrimaryKeyConstraintException
import zalbevik.android.gradehelper.realm.Reminder
import java.time.LocalDateTime
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Reads and writes the stored reminders, like HomeworkDao and ExamDao do for their kinds.
 */
class ReminderDao : RealmDao {
    constructor(realmApp: RealmManager) : super(realmApp)
    constructor(realm: Realm, ownerId: String?) : super(realm, ownerId)

    fun observeReminders(): LiveData<List<Reminder>> = liveQuery { realm ->
        realm.where(ReminderRealm::class.java).findAllAsync().toLiveData().map { list -> list.map { it.toReminder() } }
    }

    /** Resumes with the reminder's id, or null when its id is already stored. */
    suspend fun insertReminder(reminder: Reminder): String? = suspendCoroutine { cont ->
        realm.executeTransaction {
            try {
                it.insert(ReminderRealm(reminder, ownerId))
                cont.resume(reminder.id)
            } catch (e: RealmPrimaryKeyConstraintException) {
                Log.e("ReminderDao", "Failed to insert Reminder", e)
                cont.resume(null)
            }
        }
    }

    /** Resumes with 1 when a stored reminder was replaced, 0 when none has this id. */
    suspend fun updateReminder(reminder: Reminder): Int = suspendCoroutine { cont ->
        realm.executeTransaction {
            if (it.where(ReminderRealm::class.java).equalTo("_id", reminder.id).count() > 0) {
                it.insertOrUpdate(ReminderRealm(reminder, ownerId))
                cont.resume(1)
            } else {
                cont.resume(0)
            }
        }
    }

    /** Moves a stored reminder to the day and time of [newDate]; null when none has its id. */
    suspend fun updateReminderDate(reminder: Reminder, newDate: LocalDateTime): Reminder? = suspendCoroutine { cont ->
        realm.executeTransaction {
            val stored = it.where(ReminderRealm::class.java).equalTo("_id", reminder.id).findFirst()?.toReminder()
            if (stored == null) {
                cont.resume(null)
            } else {
                val moved = Reminder(
                    stored.id, stored.planner, stored.title, newDate.toLocalDate(), newDate.toLocalTime(),
                    stored.note, stored.weight, stored.isDone, stored.createdOn, stored.remindAt,
                    stored.remindAtList, stored.steps
                ).apply {
                    completedAt = stored.completedAt
                    metadata = stored.metadata
                    isArchived = stored.isArchived
                }
                it.insertOrUpdate(ReminderRealm(moved, ownerId))
                cont.resume(moved)
            }
        }
    }

    /** True when a reminder with this id was stored and is now removed. */
    suspend fun deleteReminder(reminder: Reminder): Boolean = suspendCoroutine { cont ->
        realm.executeTransaction {
            val stored = it.where(ReminderRealm::class.java).equalTo("_id", reminder.id).findFirst()
            stored?.deleteFromRealm()
            cont.resume(stored != null)
        }
    }

    /** True when at least one of the ids was stored; unknown ids are ignored. */
    suspend fun deleteByIds(ids: List<String>): Boolean = suspendCoroutine { cont ->
        realm.executeTransaction {
            cont.resume(it.where(ReminderRealm::class.java).`in`("_id", ids.toTypedArray()).findAll().deleteAllFromRealm())
        }
    }
}
