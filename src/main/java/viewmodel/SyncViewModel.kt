/*
 * Exposes the cloud sync settings state to its screen as three StateFlows. One is read from the
 * stored sync switch. The other two are taken as they are from the settings store and the planner
 * repository. The factory passes the application and both sources into each view model it creates.
 */
package viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.asFlow
import androidx.lifecycle.viewModelScope
import app.livedata.BooleanPreference
import app.repository.PlannerRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import settings.AppSettings
import zalbevik.android.gradehelper.utilities.SettingsStore

/**
 * The cloud sync settings' state: the "pref_sync_enabled" switch, whether an account is signed in,
 * and whether the repositories sync now (both, with a user id).
 */
class SyncViewModel(
    application: Application,
    dataRepository: PlannerRepository,
    stateRepository: SettingsStore
) : AndroidViewModel(application) {

    /**
     * The preference is turned into a flow and collected eagerly in viewModelScope, so value stays
     * current even when nobody observes it. Readers see false until the preference first emits.
     */
    val syncEnabled: StateFlow<Boolean> =
        BooleanPreference(AppSettings.getPreferences(application), "pref_sync_enabled", false).asFlow()
            .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    val signedIn: StateFlow<Boolean> = stateRepository.signedInFlow

    val syncActive: StateFlow<Boolean> = dataRepository.syncState
}

/**
 * Hands the same application and both sources to every SyncViewModel it builds.
 */
class SyncViewModelFactory(
    private val application: Application,
    private val dataRepository: PlannerRepository,
    private val stateRepository: SettingsStore
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        SyncViewModel(application, dataRepository, stateRepository) as T
}
