/*
 * Builds an InvitationViewModel for ViewModelProvider and hands it the application and the two
 * repositories the factory holds. Both create overloads go through one private helper, so the
 * CreationExtras are ignored and the result is the same either way.
 */
package app.collaborative

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.repository.AuthRepository
import app.repository.CollaborativeRepository

class AuthViewModelFactory(
    private val application: Application,
    private val authRepository: AuthRepository,
    private val collaborativeTimetableRepository: CollaborativeRepository,
) : ViewModelProvider.AndroidViewModelFactory(application) {

    private fun createViewModel(modelClass: Class<*>): ViewModel {
        // Matches InvitationViewModel or any supertype of it, and anything else throws.
        return if (modelClass.isAssignableFrom(InvitationViewModel::class.java)) {
            InvitationViewModel(
                application = application,
                authRepository = authRepository,
                collaborativeTimetableRepository = collaborativeTimetableRepository
            )
        } else {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }

    /**
     * The unchecked cast holds because the helper only returns when modelClass can accept an
     * InvitationViewModel.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
        createViewModel(modelClass) as T

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>) =
        createViewModel(modelClass) as T
}
