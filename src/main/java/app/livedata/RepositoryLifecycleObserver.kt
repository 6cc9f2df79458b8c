/*
 * Forwards the owner's start and stop events to every given LessonSyncController, in argument
 * order. With none passed, it does nothing.
 */
package app.livedata

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.repository.LessonSyncController

class RepositoryLifecycleObserver(
    private vararg val repositories: LessonSyncController,
) : DefaultLifecycleObserver {

    override fun onStart(owner: LifecycleOwner) {
        repositories.forEach { it.start() }
    }

    override fun onStop(owner: LifecycleOwner) {
        repositories.forEach { it.stop() }
    }
}
