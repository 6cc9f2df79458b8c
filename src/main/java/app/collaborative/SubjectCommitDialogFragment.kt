/*
 * Shows a bottom sheet in which the user names a collaborative subject and picks its color, then
 * saves it through CollaborativeSubjectViewModel. The layout is inflated through view binding, and
 * its ComposeView hosts MainView, which reads nameState and colorState from the view model and
 * writes typed text back into nameState. Picking a color opens ValueDialogFragment on the
 * activity's fragment manager, and a result arriving there under "color_key" is turned into a
 * Compose Color and stored in colorState. Saving runs createSubject in lifecycleScope, then
 * dismisses on true or shows a toast on false.
 */
package app.collaborative

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.elevation.SurfaceColors
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.utilities.MyApplication
import app.dialog.BaseBottomSheet
import app.livedata.resolveAttributeData
import app.repository.TimetableRepository
import app.repository.CollaborativeRepository
import util.ext.applyBackgroundColor
import theme.AppTheme
import theme.AppFonts.productSansFamily as appFontFamily
import theme.secondaryTextColor as iconTintColor
import theme.primaryTextColor
import listitems.ListItemShape as ItemShape
import listitems.listItemBackground as itemBackground
import app.account.ui.primaryTextStyle as bodyTextStyle
import app.value.ValueDialogFragment
import databinding.SubjectCommitDialogBinding
import kotlinx.coroutines.launch

/**
 * Sheet dialog built on BaseBottomSheet; onCreateDialog arranges for the sheet to open fully
 * expanded and to skip the collapsed state.
 */
class SubjectCommitDialogFragment : BaseBottomSheet() {

    private var _binding: SubjectCommitDialogBinding? = null
    /**
     * Created lazily on first access through TimetableViewModelFactory2, with the application and
     * both repositories taken from MyApplication. The activity must be attached by then, and the
     * cast assumes its application is a MyApplication.
     */
    private val viewModel : CollaborativeSubjectViewModel by viewModels {
        val app = requireActivity().application
        val timetableRepository : TimetableRepository = (activity?.application as MyApplication).timetableRepository
        val collaborativeRepository : CollaborativeRepository = (activity?.application as MyApplication).collaborativeRepository
        TimetableViewModelFactory2(app, timetableRepository, collaborativeRepository)
    }
    /**
     * Usable only once onCreateView has set _binding; reading it while _binding is null throws.
     */
    private val binding get() = _binding!!

    // Card background used behind the grouped items
    private val colorCardCompose: Color
        /**
         * Read inside composition because LocalContext is only available there; SURFACE_1 yields
         * the elevation-tinted surface color for the current context.
         */
        @Composable get() = Color(SurfaceColors.SURFACE_1.getColor(LocalContext.current))

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = SubjectCommitDialogBinding.inflate(inflater, container, false)

        // Gives the content the theme's colorSurface, the same color onCreateDialog applies to the
        // navigation bar.
        binding.contentLayout.applyBackgroundColor(
            inflater.context
                .resolveAttributeData(R.attr.colorSurface))
        binding.card.apply {
            setCardBackgroundColor(outlineColor)
            strokeColor = outlineColor
        }

        // Setup ComposeView
        binding.composeView.setContent {
            // AppTheme wraps MainView so that MaterialTheme.colorScheme, used by the save button,
            // comes from the app theme.
            AppTheme {
                // Render main view
                MainView()
            }
        }

        // Setup listener
        activity?.supportFragmentManager?.setFragmentResultListener("color_key", viewLifecycleOwner, ::onColorResult)

        return binding.root
    }

    // MAIN VIEW
    @Composable
    fun MainView() {
        // nameState is kept as the state object so the TextField can write into it. colorState is
        // read through a delegate, so any new color recomposes the swatch.
        val nameState = viewModel.nameState
        val selectedColor by viewModel.colorState

        Column(
            modifier = Modifier
                .padding(horizontal = 24.dp)
        ) {
            Text(
                text = stringResource(if (viewModel.subjectId != null) {
                    R.string.timetable_commit_collaborative_subject_dialog_update_title
                } else {
                    R.string.timetable_commit_collaborative_subject_dialog_insert_title
                }),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 40.dp, bottom = 16.dp),
                color = primaryTextColor(),
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = appFontFamily,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )

            // Subject name field
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 56.dp)
                    .itemBackground(ItemShape.top, colorCardCompose),
                verticalArrangement = Arrangement.Center
            ) {
                // A null name is shown as an empty field, and each edit is stored straight into
                // the view model's nameState.
                TextField(
                    value = nameState.value ?: "",
                    onValueChange = { nameState.value = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.Transparent),
                    placeholder = {
                        Text("Subject name")
                    }
                )
            }

            // The 2dp gap separates the top-shaped name item from the bottom-shaped color item so
            // they read as one group.
            Spacer(modifier = Modifier.height(2.dp))

            // Color dialog
            Row(
                modifier = Modifier
                    .defaultMinSize(minHeight = 60.dp)
                    .itemBackground(ItemShape.bottom, colorCardCompose)
                    .clickable {
                        // The whole row is clickable, not just the chevron.
                        showColorPicker()
                    }
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.label_color),
                    modifier = Modifier
                        .weight(1f)
                        .padding(vertical = 16.dp),
                    style = bodyTextStyle()
                )
                // The swatch falls back to viewModel.defaultColor while colorState is still null.
                Image(
                    imageVector = ImageVector.vectorResource(R.drawable.ic_circle),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(end = 8.dp)
                        .size(20.dp),
                    colorFilter = ColorFilter.tint(selectedColor ?: viewModel.defaultColor)
                )
                Image(
                    imageVector = ImageVector.vectorResource(R.drawable.ic_chevron_right_grey600_24dp),
                    contentDescription = null,
                    colorFilter = ColorFilter.tint(iconTintColor())
                )
            }

            // Submit button
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 24.dp)
            ) {
                FloatingActionButton(
                    onClick = { onSubmitClick() },
                    modifier = Modifier.align(Alignment.CenterEnd),
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary
                ) {
                    Text(text = "Save")
                }
            }

            Spacer(modifier = Modifier.height(40.dp))
        }
    }

    /**
     * Runs in lifecycleScope, so the suspending createSubject is cancelled if the fragment is
     * destroyed. On true the sheet closes; on false it stays open with its entered values and
     * shows the error toast, so the user can try again.
     */
    private fun onSubmitClick() {
        lifecycleScope.launch {
            if (viewModel.createSubject()) {
                dismiss()
            } else showErrorToast()
        }
    }

    // Functions
    fun setSubjectId(subjectId: String) {
        // Waits until the fragment's lifecycle reaches at least CREATED, so a caller may invoke
        // this right after constructing the fragment. The id then decides which title MainView
        // shows.
        lifecycleScope.launchWhenCreated {
            viewModel.setSubjectId(subjectId)
        }
    }

    /**
     * Registered in onCreateView on the activity's fragment manager for the "color_key" key; the
     * key argument itself is not used.
     */
    private fun onColorResult(key: String, data: Bundle) {
        // getInt returns 0 when "color" is absent, which becomes Color(0), a fully transparent
        // color.
        val intColor = data.getInt("color")
        val color : Color = Color(intColor)

        // Writing colorState makes MainView recompose and retint the swatch.
        viewModel.colorState.value = color
    }

    // Dialog flows
    private fun showColorPicker() {
        activity?.let { activity ->
            val colorPickerDialog = ValueDialogFragment.newInstance(viewModel.colorState.value?.toArgb())
            colorPickerDialog.show(
                activity.supportFragmentManager,
                ValueDialogFragment::class.java.simpleName
            )
        }
    }

    // Lifecycle methods
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Builds on the base dialog and only adjusts its window and show behavior.
        val dialog = super.onCreateDialog(savedInstanceState)

        val window = dialog.window
        val context = context
        // Tinting is skipped when either the window or the context is null.
        if (window != null && context != null) {
            // Matches the navigation bar to the sheet's colorSurface background.
            window.navigationBarColor = context.resolveAttributeData(R.attr.colorSurface)
        }

        // Expansion waits for the show event, when the dialog's sheet view is in place.
        dialog.setOnShowListener { expandBottomSheet(it) }
        return dialog
    }

    // Others
    private fun expandBottomSheet(dialog: DialogInterface) {
        (dialog as BottomSheetDialog).findViewById<View>(R.id.design_bottom_sheet)?.let { sheet ->
            BottomSheetBehavior.from(sheet).apply {
                // The sheet opens at full height instead of the peek height.
                state = BottomSheetBehavior.STATE_EXPANDED
                // With skipCollapsed, a downward drag goes straight to hidden rather than stopping
                // at the collapsed state.
                skipCollapsed = true
            }
        }
    }

    // Utilities
    private fun showErrorToast() {
        // requireContext throws if the fragment is no longer attached when the save result
        // arrives.
        Toast.makeText(requireContext(), R.string.message_error, Toast.LENGTH_SHORT).show()
    }
}
