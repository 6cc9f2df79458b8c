/*
 * Asks for location and, on newer platforms, notification permission, then finishes this setup
 * step by posting an empty fragment result under this file's key. Tapping the button launches the
 * request. The callback posts the result at once, or, if any permission was refused, first shows a
 * bottom sheet whose button posts it. The scroll view and button are moved clear of the system
 * bars.
 */
package app.settings.notifications

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.databinding.FragmentPermissionsBinding
import com.afollestad.materialdialogs.LayoutMode
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.bottomsheets.BottomSheet

class PermissionsFragment : Fragment() {

    private var binding: FragmentPermissionsBinding? = null
    private val b get() = binding!!

    /**
     * Registration sits in a field initializer because the Activity Result API requires it before
     * the fragment is started; requestPermissions launches it later.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            handlePermissionResults(permissions)
        }

    private fun sendNextResult() {
        activity?.supportFragmentManager?.setFragmentResult(
            KEY_NEXT,
            Bundle()
        )
    }

    private fun onFabClicked(view: View) {
        requestPermissions()
    }

    /**
     * One refusal is enough for the dialog, e.g. location granted but notifications denied. An
     * empty map makes the check false, so the result is posted directly.
     */
    private fun handlePermissionResults(permissions: Map<String, Boolean>) {
        if (permissions.values.any { granted -> !granted }) {
            MaterialDialog(requireContext(), BottomSheet(LayoutMode.WRAP_CONTENT)).apply {
                title(
                    res = R.string.setup_permissions_not_granted_dialog_title,
                )
                message(
                    res = R.string.setup_permissions_not_granted_dialog_message,
                )
                positiveButton(
                    res = R.string.label_next,
                    click = ::onRationaleNext
                )
                cornerRadius(res = R.dimen.bottom_sheet_corner_radius)
                show()
            }
        } else {
            sendNextResult()
        }
    }

    /**
     * The flow advances even when permissions are refused; the dialog only informs before
     * continuing.
     */
    private fun onRationaleNext(d: MaterialDialog) {
        sendNextResult()
    }

    private fun requestPermissions() {
        val permissions = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
        )
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions ask for
        // location alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        permissionLauncher.launch(permissions.toTypedArray())
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = FragmentPermissionsBinding.inflate(inflater, container, false)
        val view = b.root

        b.fab.setOnClickListener(::onFabClicked)

        // Base values are read once so repeated inset dispatches do not stack; padding goes on the
        // scroll view, not the root.
        val initialScrollPaddingTop = b.nsv.paddingTop
        val initialScrollPaddingBottom = b.nsv.paddingBottom
        val initialFabMarginLeft = (b.fab.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0
        val initialFabMarginRight = (b.fab.layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0
        val initialFabMarginBottom = (b.fab.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->

            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val horizontalInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            b.nsv.setPadding(
                horizontalInsets.left,
                initialScrollPaddingTop + bars.top,
                horizontalInsets.right,
                initialScrollPaddingBottom + bars.bottom
            )
            // Here the button's bottom margin also grows by the bottom bar inset, e.g. 16px plus a
            // 48px navigation bar gives 64px.
            val params = b.fab.layoutParams as ViewGroup.MarginLayoutParams
            params.setMargins(
                initialFabMarginLeft + horizontalInsets.left,
                0,
                initialFabMarginRight + horizontalInsets.right,
                initialFabMarginBottom + bars.bottom
            )
            b.fab.layoutParams = params

            insets
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding releases the view tree; b throws after this point.
        binding = null
    }

}

private const val KEY_NEXT = "permissions_next_key"
