package app.repository

import android.content.Context
import androidx.lifecycle.asFlow
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.auth
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.firestore
import zalbevik.android.gradehelper.notifications.NotificationOneTimeSchedulerWorker
import zalbevik.android.gradehelper.utilities.MyApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import app.livedata.BooleanPreference
import settings.AppSettings
import java.util.concurrent.Executors

/**
 * Shared Firestore, preferences and sync-state plumbing for the repositories.
 */
abstract class BaseRepository(
    private val context: Context,
    protected val externalScope: CoroutineScope,
) {

    enum class SyncSource { LOCAL, REMOTE }

    /**
     * Work on this dispatcher runs one task at a time; each instance owns its own thread.
     */
    protected val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    protected val prefs = AppSettings.getPreferences(context)
    protected val firestore = Firebase.firestore
    private val settingsStore = (context.applicationContext as MyApplication).settingsStore
    protected val currentUserId = MutableStateFlow<String?>(null)
    /**
     * Eager sharing reads the preference from construction on, with false until the first value
     * arrives.
     */
    private val syncEnabledFlow = BooleanPreference(
        prefs,
        "pref_sync_enabled",
        false
    ).asFlow().stateIn(externalScope, SharingStarted.Eagerly, false)
    /**
     * True only when the sync preference is on, settingsStore reports signed in and Firebase has a
     * uid. Shared eagerly, so writes that read .value see the current state without a subscriber.
     */
    val syncState =
        combine(
            syncEnabledFlow,
            settingsStore.signedInFlow,
            currentUserId
        ) { enabled, signedIn, userId ->
            enabled && signedIn && userId != null
        }.stateIn(externalScope, SharingStarted.Eagerly, false)

    companion object {
        val roles = listOf(
            "owner",
            "writer",
            "reader",
        )
    }

    init {
        Firebase.auth
            .addAuthStateListener { onAuthChanged(it) }
    }

    /**
     * Returns only REMOVED ids; added and modified changes are skipped, giving an empty list when
     * none.
     */
    protected fun List<DocumentChange>.extractRemovedIds(): List<String> {
        return mapNotNull { change ->
            if (change.type == DocumentChange.Type.REMOVED)
                change.document.id
            else null
        }
    }


    private fun onAuthChanged(auth: FirebaseAuth) {
        currentUserId.value = auth.currentUser?.uid
    }

    /**
     * Reads current values directly, so the answer does not depend on syncState having started.
     */
    suspend fun isSyncActive(): Boolean {
        val syncEnabled = prefs.getBoolean("pref_sync_enabled", false)
        val signedIn = settingsStore.isSignedIn()
        val uid = Firebase.auth.currentUser?.uid
        return syncEnabled && signedIn && uid != null
    }

    /**
     * Each call enqueues a separate, non-unique request, so overlapping calls run several workers.
     */
    protected fun scheduleOneTimeSync() {
        val request = OneTimeWorkRequestBuilder<NotificationOneTimeSchedulerWorker>().build()
        WorkManager.getInstance(context).enqueue(request)
    }
}
