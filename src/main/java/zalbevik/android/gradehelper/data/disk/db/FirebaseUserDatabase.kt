package zalbevik.android.gradehelper.data.disk.db

import android.content.Context
import api.model.CollaborativeMember
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * The cache of shared-timetable members (uid, name, e-mail) that the timetable editor shows, so a
 * member is fetched from the server once. Kept for the life of the process.
 */
class FirebaseUserDatabase private constructor() {

    private val userDao = UserDao()

    fun userDao(): UserDao = userDao

    class UserDao {
        private val users = MutableStateFlow<List<CollaborativeMember>>(emptyList())

        fun observeAll(): Flow<List<CollaborativeMember>> = users

        suspend fun getAll(): List<CollaborativeMember> = users.value

        /** A member already cached under the same uid is replaced. */
        suspend fun insertAll(members: List<CollaborativeMember>) {
            val uids = members.map { it.uid }.toSet()
            users.update { cached -> cached.filterNot { it.uid in uids } + members }
        }
    }

    companion object {
        @Volatile
        private var instance: FirebaseUserDatabase? = null

        fun getInstance(context: Context): FirebaseUserDatabase =
            instance ?: synchronized(this) { instance ?: FirebaseUserDatabase().also { instance = it } }
    }
}
