/*
 * Keeps a timetable id and asks the repository to create an invitation for it. setTimetableId must
 * be called first, otherwise fetchTimetable returns null without calling the repository.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.repository.CollaborativeRepository

class CollaborativeTimetableViewModel(
    application: Application,
    private val collaborativeTimetableRepository: CollaborativeRepository
) :
    AndroidViewModel(application) {
    companion object {
        private val TAG = CollaborativeTimetableViewModel::class.simpleName
    }

    private var tiId: String? = null

    suspend fun fetchTimetable(): String? {
        val id = tiId ?: return null
        return collaborativeTimetableRepository.createInvitation(id)
    }

    fun setTimetableId(timetableId: String) {
        this.tiId = timetableId
    }
}
