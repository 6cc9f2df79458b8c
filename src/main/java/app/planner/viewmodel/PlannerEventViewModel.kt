package app.planner.viewmodel

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.asFlow
import androidx.lifecycle.viewModelScope
import app.repository.EventRepository
import app.repository.PlannerRepository
import zalbevik.android.gradehelper.metadata.MetadataRepository
import zalbevik.android.gradehelper.realm.Metadata
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import util.ext.combineStateIn

/**
 * Holds metadata for either a stored event (eventIdState set) or a draft with no event yet
 * (eventIdState null). In the draft case the list lives only in metadataState.
 */
class PlannerEventViewModel(
    application: Application,
    private val plannerRepository: PlannerRepository,
    private val eventRepository: EventRepository
) : AndroidViewModel(application) {

    private val metadataRepository = MetadataRepository(application)

    private val plannerIdState = MutableStateFlow<String?>(null)
    private val eventIdState = MutableStateFlow<String?>(null)
    /**
     * Draft list, used only while no event is selected. Stored events keep their metadata in
     * eventRepository instead.
     */
    private val metadataState = MutableStateFlow<List<Metadata>>(emptyList())

    // Metadata of the event identified by the current planner and event ids
    private val selectedEventMetadata: Flow<List<Metadata>?> =
        combineStateIn(
            plannerIdState,
            eventIdState,
            viewModelScope,
            SharingStarted.WhileSubscribed()
        ) { planner, event ->
            CombinedPlannerAndEvent(planner, event)
        }.transformLatest { combined ->
            if (combined.planner != null && combined.event != null)
                emitAll(
                    eventRepository.observeEvent(
                        combined.planner,
                        combined.event
                    ).asFlow()
                )
            else emitAll(emptyFlow())
        }
            .map { event -> event?.metadata }

    /**
     * Set by createImageUri and used by captureImage. It always ends up null after a capture,
     * whether or not the capture succeeded.
     */
    private var pendingImageFile: File? = null

    private data class CombinedPlannerAndEvent(val planner: String?, val event: String?)

    /**
     * The default planner id is read at each call, not once.
     */
    fun selectEvent(eventId: String?, plannerId: String = plannerRepository.getSelectedPlannerId()) {
        plannerIdState.value = plannerId
        eventIdState.value = eventId

        if (eventId == null) {
            metadataState.value = emptyList()
            metadataRepository.updateLocalMetadata(emptyList())
            return
        }

        /**
         * If the event is not found, local metadata keeps its previous contents.
         */
        viewModelScope.launch {
            eventRepository.getEvent(plannerId, eventId)?.let { event ->
                metadataRepository.updateLocalMetadata(event.metadata ?: emptyList())
            }
        }
    }

    suspend fun loadMetadata(): List<Metadata> {
        // With no event the draft list is returned. With an event but no planner the result is
        // empty.
        val selectedEventId = eventIdState.value ?: return metadataState.value
        val plannerId = plannerIdState.value ?: return emptyList()
        return eventRepository.getEvent(plannerId, selectedEventId)?.metadata ?: emptyList()
    }

    /**
     * transformLatest cancels the previous source whenever the selected id changes.
     */
    fun observeSelectedMetadata() = eventIdState.transformLatest { id ->
        if (id == null) {
            emitAll(metadataState)
        } else {
            emitAll(selectedEventMetadata)
        }
    }

    fun observeMetadata() = metadataRepository.observe()

    fun addMetadata(metadata: Metadata) {
        if (eventIdState.value == null) {
            // Removing an equal entry and then appending moves a duplicate to the end instead of
            // adding it twice, e.g. [a, b] plus a gives [b, a].
            val updated = (metadataState.value.filter { it != metadata } + metadata).toMutableList()
            metadataState.value = updated
            metadataRepository.updateLocalMetadata(metadataState.value)
            return
        }

        // The ids are read again inside the coroutine, so the metadata goes to whatever event is
        // selected when it runs.
        viewModelScope.launch {
            val plannerId = plannerIdState.value
            val selectedEventId = eventIdState.value
            if (plannerId == null || selectedEventId == null) return@launch
            eventRepository.addEventItem(plannerId, selectedEventId, metadata)
            eventRepository.getEvent(plannerId, selectedEventId)?.let { event ->
                metadataRepository.updateLocalMetadata(event.metadata ?: emptyList())
            }
        }
    }

    fun removeMetadata(metadata: Metadata) {
        if (eventIdState.value == null) {
            metadataState.value = metadataState.value.filter { it != metadata }
            metadataRepository.remove(metadata)
            return
        }

        viewModelScope.launch {
            val plannerId = plannerIdState.value
            val selectedEventId = eventIdState.value
            if (plannerId == null || selectedEventId == null) return@launch
            // The local copy is dropped only when the repository reports the removal succeeded.
            if (eventRepository.removeEventItem(plannerId, selectedEventId, metadata)) {
                metadataRepository.remove(metadata)
            }
        }
    }

    fun importImage(uri: Uri) = viewModelScope.launch {
        metadataRepository.saveImageUri(uri)?.let { path ->
            addMetadata(Metadata(Metadata.MetadataType.IMAGE, path))
        }
    }

    fun importPdf(uri: Uri) = viewModelScope.launch {
        val contentResolver = getApplication<Application>().contentResolver
        // A persistable grant keeps the URI readable after restarts. This throws SecurityException
        // if the URI was not granted as persistable.
        contentResolver.takePersistableUriPermission(
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION
        )
        metadataRepository.savePdfUri(uri)?.let { path ->
            addMetadata(Metadata(Metadata.MetadataType.PDF, path))
        }
    }

    fun createImageUri(): Uri? {
        val file = MetadataRepository.createImageFile(getApplication())
            ?: return null
        // The authority must match a FileProvider declared in the manifest, and the file must lie
        // in one of its configured paths.
        val uri = FileProvider.getUriForFile(
            getApplication(),
            "zalbevik.android.gradehelper.provider",
            file
        )
        pendingImageFile = file
        return uri
    }

    fun captureImage(success: Boolean) = viewModelScope.launch {
        metadataRepository.saveCapturedImage(success, pendingImageFile)?.let { path ->
            addMetadata(Metadata(Metadata.MetadataType.IMAGE, path))
        }
        pendingImageFile = null
    }

}
