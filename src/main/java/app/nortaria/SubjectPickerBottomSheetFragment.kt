/*
 * Shows a bottom sheet that lists subjects, sorted by name, and reports which one the user taps.
 * Its Compose content observes the selected subject and the subject list from a view model scoped
 * to the host activity, so setSubjects and any other user of that view model change what the sheet
 * shows. Tapping a subject dismisses the sheet and posts the subject id as a fragment result on
 * the activity's fragment manager. The options callback leads to opening the subject, opening
 * CommitActivity for it, or deleting it after a confirmation dialog, and the add item opens
 * CommitActivity with no id.
 */
package app.nortaria

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import app.dialog.BaseBottomSheet as BaseBottomSheetDialogFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.elevation.SurfaceColors
import app.account.ui.SectionHeader
import zalbevik.android.gradehelper.CommitActivity
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.SubjectActivity
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.utilities.MyApplication
import databinding.SubjectPickerBottomSheetBinding
import app.dialog.ConfirmationDialog as ConfirmationActionDialog
import util.ext.applyBackgroundColor
import listitems.ListItemShape
import subjectcomponents.AddSubjectItem
import subjectcomponents.SubjectItem
import theme.AppTheme as EditEntityTheme
import theme.AppFonts.productSansFamily as appFontFamily
import theme.primaryTextColor
import app.livedata.ThemeAttributes.resolveAttributeData as resolveColorAttr
import viewmodel.SubjectPickerViewModel
import viewmodel.SubjectPickerViewModelFactory

// Bottom sheet that lists the subjects and lets the user pick one. The picked
// subject is posted as a fragment result on the activity's fragment manager.
class SubjectPickerBottomSheetFragment : BaseBottomSheetDialogFragment(expandOnShow = true) {

    /**
     * Holds the binding only between onCreateView and onDestroyView; currentBinding throws if it
     * is read outside that window.
     */
    private var binding: SubjectPickerBottomSheetBinding? = null
    private val currentBinding get() = binding!!
    /**
     * Shared with the host activity rather than owned by this fragment; the factory is built
     * lazily on first access, so the fragment must be attached by then.
     */
    private val viewModel: SubjectPickerViewModel by activityViewModels { createViewModelFactory() }

    /**
     * Read during composition, it builds a fresh Color from the current context's SURFACE_1 tint
     * on every access.
     */
    private val colorCardCompose: Color
        @Composable get() = Color(SurfaceColors.SURFACE_1.getColor(LocalContext.current))

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToParent is false because the dialog fragment attaches the returned root view
        // itself.
        binding = SubjectPickerBottomSheetBinding.inflate(inflater, container, false)

        currentBinding.background.applyBackgroundColor(resolveColorAttr(inflater.context, R.attr.colorSurface))
        currentBinding.card.setCardBackgroundColor(surfaceColor)
        currentBinding.card.setStrokeColor(surfaceColor)

        // MainView reads the view model, so the content recomposes whenever its LiveData values
        // change.
        currentBinding.composeView.setContent {
            EditEntityTheme {
                MainView()
            }
        }

        return currentBinding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the reference keeps destroyed views from being held while the fragment instance
        // lives on.
        binding = null
    }

    override fun onStart() {
        super.onStart()
        dialog?.let {
            // By onStart the dialog has its window, so the material sheet container can be found
            // by its id.
            val bottomSheet = it.findViewById<View?>(R.id.design_bottom_sheet)
            bottomSheet?.let {
                val behavior = BottomSheetBehavior.from(it)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                // With skipCollapsed, dragging down hides the sheet instead of stopping at the
                // peek height.
                behavior.skipCollapsed = true
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The base margin is captured once, outside the listener, so every insets pass adds the
        // inset to the original value instead of stacking; with margin 16 and top inset 24 the
        // result is 40 on each dispatch, not 40 then 64.
        val topMargin = (currentBinding.background.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0

        ViewCompat.setOnApplyWindowInsetsListener(currentBinding.background) { v, insets ->
            val topInset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top
            (v.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                it.topMargin = topMargin + topInset
            }
            // Returning the insets unconsumed lets child views, such as the Compose navigation bar
            // padding, still receive them.
            insets
        }
    }

    @Composable
    fun MainView() {
        val selectedSubject by viewModel.selectedSubject.observeAsState()
        // Until the LiveData emits, the list falls back to initialSubjects, so the first frame is
        // not empty.
        val allSubjects by viewModel.subjects.observeAsState(viewModel.initialSubjects)
        // The sort runs again on every recomposition and leaves the view model's list unchanged.
        val listSubjects = allSubjects.sortedWith(SubjectNameComparator())

        // animateContentSize smooths the height change when the selected section appears or
        // disappears, and only the bottom navigation bar inset is padded.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .animateContentSize(animationSpec = tween(durationMillis = 300))
                .windowInsetsPadding(WindowInsets.navigationBars.only(WindowInsetsSides.Bottom))
        ) {
            Text(
                text = stringResource(R.string.label_subject),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp)
                    .padding(top = 40.dp, bottom = 20.dp),
                color = primaryTextColor(),
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = appFontFamily,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )

            // The selected section is drawn only while a selection exists; tapping it posts that
            // same id again.
            selectedSubject?.let { subject ->
                Spacer(modifier = Modifier.padding(top = 8.dp))
                SectionHeader(
                    Modifier.padding(horizontal = 24.dp),
                    stringResource(R.string.timetable_commit_subject_picker_dialog_selected_header)
                )
                SubjectItem(
                    Modifier.padding(horizontal = 24.dp),
                    subject,
                    colorCardCompose,
                    { notifySubjectSelected(subject) },
                    { showSubjectOptions(subject) },
                    ListItemShape.single
                )
                Spacer(modifier = Modifier.height(32.dp))
            }

            SubjectList(listSubjects)
            Spacer(modifier = Modifier.height(32.dp))
        }
    }

    @Composable
    fun SubjectList(subjects: List<Subject>) {
        // The add item sits on top of the list; the last subject closes the group.
        fun itemShape(index: Int, size: Int): Shape =
            if (index == size - 1) ListItemShape.bottom else ListItemShape.middle

        // The add item is single-shaped when there are no subjects and top-shaped otherwise; with
        // three subjects, indices 0 and 1 get the middle shape and index 2 the bottom shape.
        AddSubjectItem(
            Modifier
                .padding(horizontal = 24.dp)
                .padding(bottom = 2.dp),
            if (subjects.isEmpty()) ListItemShape.single else ListItemShape.top
        ) { addSubject() }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .animateContentSize()
        ) {
            subjects.forEachIndexed { index, subject ->
                SubjectItem(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp)
                        .padding(bottom = 2.dp),
                    subject,
                    colorCardCompose,
                    { notifySubjectSelected(subject) },
                    { showSubjectOptions(subject) },
                    itemShape(index, subjects.size)
                )
            }
        }
    }

    /**
     * Each action passed to the dialog captures the subject it was opened for.
     */
    private fun showSubjectOptions(subject: Subject) {
        SubjectOptionsDialog.create(
            context = requireContext(),
            onOpen = { openSubjectActivity(subject) },
            onCommit = { openCommitActivityFor(subject) },
            onDelete = { showDeleteSubjectDialog(subject) },
            cancellable = true
        ).show()
    }

    private fun openSubjectActivity(subject: Subject) {
        val intent = Intent(context, SubjectActivity::class.java)
        // SubjectActivity receives only the id under key_subject, not the subject object.
        intent.putExtra("key_subject", subject.id)
        startActivity(intent)
    }

    private fun openCommitActivityFor(subject: Subject) {
        val intent = Intent(context, CommitActivity::class.java)
        // entity_type 2 together with entity_id points CommitActivity at this existing subject.
        intent.putExtra("entity_type", 2)
        intent.putExtra("entity_id", subject.id)
        startActivity(intent)
    }

    private fun addSubject() {
        // Uses the same entity_type 2 as openCommitActivityFor but with no entity_id.
        val intent = Intent(context, CommitActivity::class.java)
        intent.putExtra("entity_type", 2)
        startActivity(intent)
    }

    private fun showDeleteSubjectDialog(subject: Subject) {
        ConfirmationActionDialog.create(
            requireContext(),
            icon = R.drawable.ic_delete_outline,
            title = R.string.subjects_dialog_delete_subject,
            message = R.string.subjects_dialog_delete_subject_details,
            positive = R.string.label_delete,
            onPositive = { dialog -> confirmDeleteSubject(subject, dialog) },
            negative = R.string.label_cancel,
            cancelable = true
        ).show()
    }

    /**
     * Deletion goes only through the shared view model; the dialog is closed afterwards.
     */
    private fun confirmDeleteSubject(subject: Subject, dialog: Dialog) {
        // The dialog passed in is the confirmation dialog itself, not this sheet, so the sheet
        // stays open after a delete.
        viewModel.deleteSubject(subject)
        dialog.dismiss()
    }

    private fun notifySubjectSelected(subject: Subject) {
        // The sheet is dismissed first; the activity is still null-checked, so nothing is posted
        // once the fragment has no activity.
        dismiss()

        // A listener must be registered on the activity's supportFragmentManager under
        // action_subject_selected to get the id, which is read from the bundle key subject_id.
        activity
            ?.supportFragmentManager
            ?.setFragmentResult(
                "action_subject_selected",
                bundleOf("subject_id" to subject.id)
            )
    }

    fun setSubjects(state: List<Subject>) {
        // launchWhenStarted suspends the block until the lifecycle reaches STARTED, so a call made
        // before the sheet is shown is deferred, and it is cancelled if the lifecycle is destroyed
        // first.
        lifecycleScope.launchWhenStarted {
            viewModel.setSubjects(state)
        }
    }

    /**
     * The casts require the application to be MyApplication; anything else throws a
     * ClassCastException when the view model is first requested.
     */
    private fun createViewModelFactory() =
        SubjectPickerViewModelFactory(
            requireActivity().application,
            (activity?.application as MyApplication).subjectRepository,
            (activity?.application as MyApplication).timetableRepository,
        )

    private class SubjectNameComparator : Comparator<Subject> {
        override fun compare(subject1: Subject, subject2: Subject): Int {
            // compareValues uses the natural order of name and places a null name before any
            // non-null one.
            return compareValues(subject1.name, subject2.name)
        }
    }

    companion object {

        /**
         * Holds the fragment's class simple name.
         */
        val TAG: String = SubjectPickerBottomSheetFragment::class.java.simpleName
    }
}
