/*
 * Shows a bottom sheet that lists an event's attachments (URLs, images and PDFs) and lets the user
 * add them from the gallery, camera, a PDF picker or a URL result, or open and delete them. The
 * event comes from the "event_id" argument and is handed to the activity-scoped
 * PlannerEventViewModel in onCreate. That view model's two metadata flows are merged and fed to
 * MetadataAdapter while the sheet is started. The adapter's open and delete callbacks, the
 * activity-result launchers and the URL fragment result all feed back into the view model, which
 * the list then reflects.
 */
package app.planner.viewmodel

import android.Manifest
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import theme.AppTheme
import app.viewmodel.BillingViewModelFactory
import app.viewmodel.ProductStatusViewModel
import app.dialog.BaseBottomSheet
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.metadata.MetadataRepository
import zalbevik.android.gradehelper.realm.Metadata
import zalbevik.android.gradehelper.realm.Metadata.MetadataType
import zalbevik.android.gradehelper.utilities.MyApplication
import app.planner.viewmodel.MetadataBottomSheetBinding
import decorations.SpacingDecoration
import app.dialog.ConfirmationDialog as ConfirmationDialogs
import util.ext.applyBackgroundColor
import extensions.bottomPadding
import util.ext.dp
import extensions.parse
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import options.OptionsDialogFragment
import app.livedata.resolveAttributeData as themeColor

@Suppress("DEPRECATION")
class MetadataBottomSheetDialogFragment : BaseBottomSheet() {

    /**
     * Pairs the two observed lists into one value so the combined flow can be destructured in
     * collect; equals and hashCode compare both lists by content, e.g. hash = 31 * hash(metadata)
     * + hash(metadataWithLocalFiles).
     */
    private class CombinedMetadata(val metadata: List<Metadata>, val metadataWithLocalFiles: List<Metadata>) {
        operator fun component1(): List<Metadata> = metadata

        operator fun component2(): List<Metadata> = metadataWithLocalFiles

        override fun toString(): String {
            return "CombinedMetadataAndImageMetadata(metadata=$metadata, metadataWithLocalFiles=$metadataWithLocalFiles)"
        }

        override fun hashCode(): Int {
            var result = metadata.hashCode()
            result = 31 * result + metadataWithLocalFiles.hashCode()
            return result
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is CombinedMetadata) return false

            if (metadata != other.metadata) return false
            if (metadataWithLocalFiles != other.metadataWithLocalFiles) return false

            return true
        }
    }

    /**
     * Non-null only between onCreateView and onDestroyView; code touching it outside that window
     * would fail on the !! checks.
     */
    private var binding: MetadataBottomSheetBinding? = null
    /**
     * Both view models are scoped to the hosting activity, so other screens of that activity share
     * the same instances and selected event.
     */
    val viewModel: PlannerEventViewModel by activityViewModels { createMetadataFactory() }
    val sharedViewModel: ProductStatusViewModel by activityViewModels { createSharedFactory() }
    private lateinit var adapter: MetadataAdapter

    /**
     * Launchers are registered at construction because the Activity Result API requires
     * registration before the fragment is created.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            onPermissionResult(isGranted)
        }
    private val galleryLauncher =
        registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> onImagePicked(uri) }
    private val cameraLauncher = registerForActivityResult(ActivityResultContracts.TakePicture()) { isSuccess ->
        onPhotoTaken(isSuccess)
    }
    private val pdfLauncher =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> onPdfPicked(uri) }

    /**
     * Requires the application to be MyApplication, since the repositories are read from it by
     * cast.
     */
    private fun createMetadataFactory(): ViewModelProvider.Factory {
        val application = requireActivity().application
        return PlannerEventViewModelFactory(
            application,
            (activity?.application as MyApplication).plannerRepository,
            (activity?.application as MyApplication).eventRepository,
        )
    }

    private fun createSharedFactory(): ViewModelProvider.Factory {
        val application = requireActivity().application
        return BillingViewModelFactory(
            application,
            (activity?.application as MyApplication).attachmentRepository,
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The adapter is built here rather than in onCreateView so it outlives view recreation and
        // keeps its callbacks wired.
        adapter = MetadataAdapter(requireContext())
        adapter.run {
            onOpenClick = { metadata -> openMetadata(metadata) }
            onDeleteClick = { metadata -> showDeleteDialog(metadata) }
        }

        // Without an "event_id" argument no event is selected and the list shows whatever the view
        // model already holds.
        val eventId = arguments?.getString("event_id")
        eventId?.let { viewModel.selectEvent(it) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = MetadataBottomSheetBinding.inflate(inflater, container, false)

        binding!!.contentLayout!!.applyBackgroundColor(inflater.context.themeColor(R.attr.colorSurface))

        val card = binding!!.card
        card.setCardBackgroundColor(outlineColor)
        card.strokeColor = outlineColor

        val list = binding!!.list
        list.adapter = adapter
        list.layoutManager = LinearLayoutManager(list.context)
        list.addItemDecoration(SpacingDecoration(16.dp))

        binding!!.bottomBar.setContent {
            AppTheme { ActionBottomBar() }
        }

        // Registered on the activity's fragment manager with the view lifecycle owner, so the
        // listener is removed when this view is destroyed.
        activity?.supportFragmentManager?.setFragmentResultListener(
            "URLBottomSheetDialogFragment:ACTION_URL_SUBMITTED",
            viewLifecycleOwner
        ) { key: String, data: Bundle ->
            handleUrlResult(key, data)
        }

        // The padding is captured once so every insets pass adds to the original value, e.g. 8 +
        // 48 nav bar = 56 each time rather than growing.
        val initialBottomBarPadding = binding!!.bottomBar.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(binding!!.root) { view: View, insets: WindowInsetsCompat ->
            return@setOnApplyWindowInsetsListener applyBottomInset(initialBottomBarPadding, view, insets)
        }

        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    @OptIn(FlowPreview::class)
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        lifecycleScope.launch {
            // Collection stops when the sheet drops below STARTED and restarts from fresh flow
            // values when it returns.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.observeSelectedMetadata().combine(
                        viewModel.observeMetadata()
                ) { metadata: List<Metadata>?, metadataWithLocalFiles ->
                    return@combine CombinedMetadata(metadata ?: emptyList(), metadataWithLocalFiles)
                }.debounce(50).collect { (metadata, metadataWithLocalFiles) ->
                    val all = ArrayList<Metadata>()
                    // Images and PDFs from the selected list are dropped and the second list is
                    // appended whole, e.g. selected [URL a, IMAGE b] with [IMAGE b'] gives [a,
                    // b'].
                    all += metadata.filter { it.type != MetadataType.IMAGE && it.type != MetadataType.PDF }
                    all += metadataWithLocalFiles
                    adapter.submitList(all)
                }
            }
        }
    }

    fun launchGallery() {
        lifecycleScope.launchWhenStarted {
            try {
                galleryLauncher.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                )
            } catch (e: ActivityNotFoundException) {
                Log.e(tag, "Gallery is not available", e)
                Toast.makeText(
                    requireContext(),
                    R.string.message_error,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    fun launchPdfPicker() {
        pdfLauncher.launch(arrayOf("application/pdf"))
    }

    /**
     * The camera needs a target URI from the view model; if it cannot create one, an error toast
     * is shown instead.
     */
    fun launchCamera() {
        val isAllowed =
            ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED

        if (isAllowed) {
            val imageUri = viewModel.createImageUri()
            if (imageUri != null) {
                try {
                    cameraLauncher.launch(imageUri)
                } catch (e: ActivityNotFoundException) {
                    Log.e(TAG, "Camera is not available", e)
                    Toast.makeText(requireContext(), R.string.message_error, Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(requireContext(), R.string.message_error, Toast.LENGTH_SHORT).show()
            }
        } else {
            // A grant only returns to onPermissionResult, which does nothing on success, so the
            // camera opens on a later call to this method.
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    fun showOptionsDialog() {
        val dialog = OptionsDialogFragment()
        dialog.show(childFragmentManager, OptionsDialogFragment::class.simpleName)
    }

    private fun handleUrlResult(key: String, data: Bundle) {
        // A bundle without the URL string is ignored and nothing is added.
        val url = data.getString("URLBottomSheetDialogFragment:RESULT_KEY_URL")

        if (url != null) {
            val metadata = Metadata(MetadataType.URL, url)
            viewModel.addMetadata(metadata)
        }
    }

    /**
     * Returns the insets unconsumed so other views can still apply them.
     */
    private fun applyBottomInset(initialPadding: Int, view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        // Aplicar padding al bottomBar para que se suba por encima de la barra de navegación
        binding!!.bottomBar.bottomPadding = initialPadding + systemBarsInsets.bottom
        return insets
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        val window = dialog.window
        val context = this.context
        // The window and context can be absent here; the navigation bar color is only set when
        // both exist.
        if (window != null && context != null) {
            window.navigationBarColor = context.themeColor(R.attr.colorSurface)
        }

        return dialog
    }

    private fun openMetadata(metadata: Metadata) {
        // Images and PDFs open through MetadataRepository with the current context; URLs open in a
        // Custom Tab.
        when (metadata.type) {
            MetadataType.IMAGE -> MetadataRepository.openImage(requireContext(), metadata)
            MetadataType.PDF -> MetadataRepository.openPdf(requireContext(), metadata)
            MetadataType.URL -> openUrl(metadata.url)
        }
    }

    /**
     * The dialog is dismissed before removal; the list update then arrives through the observed
     * flows.
     */
    private fun deleteMetadata(metadata: Metadata, dialog: Dialog) {
        dialog.dismiss()
        viewModel.removeMetadata(metadata)
    }

    private fun showDeleteDialog(metadata: Metadata) {
        ConfirmationDialogs.create(
            requireContext(),
            icon = R.drawable.ic_delete_outline,
            title = R.string.task_attachments_dialog_delete_title,
            message = R.string.task_attachments_dialog_delete_message,
            positive = R.string.label_delete,
            onPositive = { dialog -> deleteMetadata(metadata, dialog) },
            negative = R.string.label_cancel,
            destructive = true,
        ).show()
    }

    /**
     * Nothing opens when the fragment has no context or the string does not parse to a URI.
     */
    private fun openUrl(url: String?) {
        val intent = CustomTabsIntent.Builder().build()
        val context = this.context
        val uri = url.parse()
        if (context != null && uri != null) {
            intent.launchUrl(context, uri)
        }
    }

    /**
     * Only a denial is reported, with a generic error toast.
     */
    private fun onPermissionResult(isGranted: Boolean) {
        if (!isGranted) {
            Toast.makeText(requireContext(), R.string.message_error, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A null URI means the picker was closed without a choice, so no import happens.
     */
    private fun onImagePicked(uri: Uri?) {
        if (uri != null) {
            viewModel.importImage(uri)
        }
    }

    private fun onPdfPicked(uri: Uri?) {
        if (uri != null) {
            viewModel.importPdf(uri)
        }
    }

    /**
     * The success flag is always forwarded so the view model can keep or discard the URI it
     * created in launchCamera.
     */
    private fun onPhotoTaken(isSuccess: Boolean) {
        viewModel.captureImage(isSuccess)
    }

    companion object {
        private val TAG: String? = MetadataBottomSheetDialogFragment::class.simpleName

        /**
         * Exposes the class simple name, also used for log messages, to callers outside the class.
         */
        val tag: String?
            get() = TAG
    }
}
