package app.repository

/**
 * A repository whose remote (Firestore) listeners run while the app is started:
 * RepositoryLifecycleObserver calls start() and stop().
 */
interface LessonSyncController {
    fun start()
    fun stop()
}
