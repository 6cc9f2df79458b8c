/*
 * Bottom sheet for choosing the subject of the timetable being edited, and for adding, opening,
 * editing or deleting subjects from the same list. The Compose UI reads the timetable and the
 * current selection from the activity-scoped LessonViewModel2. It reads the subject lists and the
 * active source from the fragment-scoped TimetableViewModel. A CollaborativeTimetable gets chips
 * that switch between shared and local subjects, and any other timetable shows only the local
 * list. Picking a subject writes its id back to LessonViewModel2 and dismisses the sheet. Deletion
 * runs from the options dialog through a confirmation dialog to the view model, and a toast
 * reports any failure.
 */
package app.collaborative

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.asFlow
import androidx.lifecycle.lifecycleScope
import app.dialog.BaseBottomSheet
import com.google.android.material.elevation.SurfaceColors
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import app.account.ui.SectionHeader
import subjectcomponents.AddSubjectItem as AddSubjectButton
import components.SourceChip
import subjectcomponents.SubjectItem
import app.dialog.ConfirmationDialog as ConfirmDialog
import zalbevik.android.gradehelper.CommitActivity
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.SubjectActivity
import zalbevik.android.gradehelper.data.firestore.model.CollaborativeSubject
import zalbevik.android.gradehelper.data.firestore.model.CollaborativeTimetable
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.utilities.MyApplication
import databinding.FragmentSubjectPickerBinding
import theme.AppTheme
import theme.AppFonts.productSansFamily as appFontFamily
import theme.primaryTextColor
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import app.viewmodel.LessonViewModel2
import app.viewmodel.RepositoryViewModelFactory2
import app.nortaria.SubjectOptionsDialog as ItemOptionsDialog
import listitems.ListItemShape as CardShape
import app.livedata.ThemeAttributes.resolveAttributeData
import util.ext.applyBackgroundColor

/**
 * Bottom sheet that hosts a single ComposeView. All behaviour beyond expanding and tinting the
 * sheet runs through Compose callbacks into the two view models below.
 */
class NortaRiaBottomSheetDialogFragment : BaseBottomSheet() {

    /**
     * Set in onCreateView and dereferenced with !! from then on, so it must not be read before the
     * view is created.
     */
    private var binding: FragmentSubjectPickerBinding? = null

    /**
     * Scoped to this fragment, so the source choice and subject lists live only as long as the
     * sheet. The factory draws its repositories from the MyApplication instance.
     */
    private val pickerViewModel: TimetableViewModel by viewModels {
        TimetableViewModelFactory(
            requireActivity().application,
            (activity?.application as MyApplication).plannerRepository,
            (activity?.application as MyApplication).subjectRepository,
            (activity?.application as MyApplication).timetableRepository,
            (activity?.application as MyApplication).collaborativeRepository,
        )
    }

    /**
     * Scoped to the host activity, so a selection made here is still seen by the activity after
     * the sheet is dismissed.
     */
    private val timetableViewModel: LessonViewModel2 by activityViewModels {
        RepositoryViewModelFactory2(
            requireActivity().application,
            (activity?.application as MyApplication).plannerRepository,
            (activity?.application as MyApplication).timetableRepository,
            (activity?.application as MyApplication).collaborativeRepository,
            (activity?.application as MyApplication).lessonRepository,
            (activity?.application as MyApplication).lessonOccurrenceRepository,
            (activity?.application as MyApplication).subjectRepository,
            (activity?.application as MyApplication).teacherRepository,
            (activity?.application as MyApplication).holidayRepository,
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the dialog fragment attaches the returned root itself.
        binding = FragmentSubjectPickerBinding.inflate(inflater, container, false)
        binding!!.layoutContent.applyBackgroundColor(
            resolveAttributeData(inflater.context, R.attr.colorSurface)
        )
        // Fill and stroke both use outlineColor, so the border does not stand out from the card's
        // fill.
        binding!!.card.apply {
            setCardBackgroundColor(outlineColor)
            strokeColor = outlineColor
        }
        // MainView runs inside AppTheme so that calls such as primaryTextColor() resolve against
        // the app theme.
        binding!!.composeView.setContent {
            AppTheme {
                MainView()
            }
        }
        return binding!!.root
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        val window = dialog.window
        val context = context
        if (window != null && context != null) {
            // Gives the navigation bar the same colorSurface tint as the content background set in
            // onCreateView, so the sheet runs into the bar without a seam.
            window.navigationBarColor = resolveAttributeData(context, R.attr.colorSurface)
        }
        // The behaviour is only reachable once the dialog is shown and its design_bottom_sheet
        // view exists, hence the show listener. Expanding with skipCollapsed means the sheet opens
        // at full height, and a drag down closes it instead of stopping at a peek height.
        dialog.setOnShowListener {
            val bottomSheetDialog = it as BottomSheetDialog
            val bottomSheet =
                bottomSheetDialog.findViewById<View>(R.id.design_bottom_sheet)
            bottomSheet?.let { view ->
                val behavior = BottomSheetBehavior.from(view)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                behavior.skipCollapsed = true
            }
        }
        return dialog
    }

    fun onStateChanged(state: List<Subject>) {
        // launchWhenStarted holds the update until the fragment is at least STARTED before handing
        // the list to the picker view model.
        lifecycleScope.launchWhenStarted { pickerViewModel.setSubjects(state) }
    }

    @Composable
    fun MainView() {
        // With no initial value this is null until the LiveData emits, so isShared starts as false
        // and the plain title shows first.
        val timetable by timetableViewModel.timetable.observeAsState()
        val selectedSubject by timetableViewModel.selectedSubject.observeAsState()
        val source by pickerViewModel.source.collectAsState()
        // Seeded with currentSubjects, so the first composition already has a list instead of
        // waiting for the LiveData.
        val subjects by pickerViewModel.subjects.observeAsState(pickerViewModel.currentSubjects)
        val collaborativeSubjects by pickerViewModel.collaborativeSubjects.collectAsState(emptyList())
        val isShared = timetable is CollaborativeTimetable
        // Declared var because a shared timetable may swap it for the collaborative list further
        // down.
        var listContent: List<Subject> = subjects.sortedBy { it.name }
        val collaborativeList = (collaborativeSubjects ?: emptyList()).sortedBy { it.name }

        Column(
            modifier = Modifier.windowInsetsPadding(
                WindowInsets.navigationBars.only(WindowInsetsSides.Bottom)
            )
        ) {
            // Shared and non-shared timetables get mutually exclusive headers: a plain title here,
            // or the source chips below.
            if (!isShared) {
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
                    maxLines = 1,
                )
            }
            if (isShared) {
                // Lets the user switch between shared and local subjects
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp)
                        .padding(top = 48.dp)
                ) {
                    // Each chip is marked selected by comparing its source with the observed
                    // source, so a tap updates the view model and recomposition moves the
                    // highlight.
                    SourceChip(
                        text = stringResource(R.string.timetable_commit_subject_picker_dialog_shared_subjects),
                        color = colorCardCompose,
                        onClick = { selectSharedType() },
                        selected = source == TimetableViewModel.Source.SHARED,
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    SourceChip(
                        text = stringResource(R.string.timetable_commit_subject_picker_dialog_local_subjects),
                        color = colorCardCompose,
                        onClick = { selectLocalType() },
                        selected = source == TimetableViewModel.Source.LOCAL,
                    )
                }
                Spacer(modifier = Modifier.height(32.dp))
            }
            // The selected-subject block sits in its own animated column, so it grows and shrinks
            // over 300 ms when a selection appears or clears.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .animateContentSize(animationSpec = tween(durationMillis = 300))
            ) {
                selectedSubject?.let { subject ->
                    Spacer(modifier = Modifier.padding(top = 8.dp))
                    SectionHeader(
                        Modifier.padding(horizontal = 24.dp),
                        stringResource(R.string.timetable_commit_subject_picker_dialog_selected_header),
                    )
                    // Its select callback does nothing, since this subject is already selected,
                    // but the options menu stays available.
                    SubjectItem(
                        Modifier.padding(horizontal = 24.dp),
                        subject,
                        colorCardCompose,
                        {},
                        { subject.showSubjectOptions() },
                        CardShape.single,
                    )
                    Spacer(modifier = Modifier.height(32.dp))
                }
            }
            // Only a shared timetable changes the list: SHARED shows the sorted collaborative
            // subjects and LOCAL keeps the sorted local ones.
            if (isShared) {
                listContent = when (source) {
                    TimetableViewModel.Source.SHARED -> collaborativeList
                    TimetableViewModel.Source.LOCAL -> listContent
                }
            }
            SubjectList(isShared, listContent, source)
            Spacer(modifier = Modifier.height(32.dp))
        }
    }

    @Composable
    private fun SubjectList(isShared: Boolean, subjects: List<Subject>, source: TimetableViewModel.Source) {
        // The add button and the items form one grouped card. With no subjects the button takes
        // the single shape; otherwise it takes the top shape. For three subjects the shapes run
        // top, middle, middle, bottom.
        AddSubjectButton(
            Modifier
                .padding(horizontal = 24.dp)
                .padding(bottom = 2.dp),
            if (subjects.isEmpty()) CardShape.single else CardShape.top,
        ) { onAddSubjectClick(isShared, source) }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .animateContentSize()
        ) {
            // Tapping a row selects that subject, and its options action opens the options dialog
            // for it.
            subjects.forEachIndexed { index, subject ->
                SubjectItem(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp)
                        .padding(bottom = 2.dp),
                    subject,
                    colorCardCompose,
                    { onSubjectSelect(subject) },
                    { subject.showSubjectOptions() },
                    getItemShape(index, subjects.size),
                )
            }
        }
    }

    /**
     * Items never take the top shape because the add button always sits above them. For count 3,
     * indices 0 and 1 get middle and index 2 gets bottom.
     */
    private fun getItemShape(index: Int, count: Int) =
        if (index == count - 1) CardShape.bottom else CardShape.middle

    /**
     * A collaborative subject gets a disabled no-op open action and is edited through
     * SubjectCommitDialogFragment. A local subject opens SubjectActivity and is edited in
     * CommitActivity.
     */
    private fun Subject.showSubjectOptions() {
        val isCollaborative = this is CollaborativeSubject
        // Shared subjects cannot be opened, only edited through the subject dialog
        val onOpen: () -> Unit = if (isCollaborative) ({}) else ({ openSubject() })
        val onEdit: () -> Unit = if (isCollaborative) ({ showSubjectDetails() }) else ({ openCommitSubject() })
        ItemOptionsDialog.create(
            context = requireContext(),
            onOpen = onOpen,
            onCommit = onEdit,
            onDelete = { confirmDeleteSubject(this@NortaRiaBottomSheetDialogFragment) },
            openEnabled = !isCollaborative,
        ).show()
    }

    private fun Subject.openSubject() {
        Intent(context, SubjectActivity::class.java).apply {
            // The subject id travels to SubjectActivity under the "key_subject" extra.
            putExtra("key_subject", id)
        }.also {
            startActivity(it)
        }
    }

    private fun Subject.showSubjectDetails() = showSubjectDialog(id)

    private fun Subject.openCommitSubject() {
        Intent(context, CommitActivity::class.java).apply {
            // Sends the entity type together with this subject's id. openCommitActivity sends the
            // same type without an id.
            putExtra("entity_type", 2)
            putExtra("entity_id", id)
        }.also {
            startActivity(it)
        }
    }

    /**
     * The fragment is passed through explicitly so deleteSubject can reach its lifecycleScope,
     * view model and toast helper from inside the Subject extension.
     */
    private fun Subject.confirmDeleteSubject(fragment: NortaRiaBottomSheetDialogFragment) {
        ConfirmDialog.create(
            context = requireContext(),
            icon = R.drawable.ic_delete_outline,
            title = R.string.subjects_dialog_delete_subject,
            message = R.string.subjects_dialog_delete_subject_details,
            positive = R.string.label_delete,
            onPositive = { dialog -> deleteSubject(fragment, dialog) },
            negative = R.string.label_cancel,
            destructive = true,
        ).show()
    }

    private fun Subject.deleteSubject(
        fragment: NortaRiaBottomSheetDialogFragment,
        dialog: Dialog
    ) {
        // The confirmation dialog closes before the asynchronous delete starts, so it does not
        // stay open while the delete is in progress.
        dialog.dismiss()
        // The two delete paths report failure differently. deleteCollaborative returns an error
        // object where null means success, and deleteLocal returns false on failure.
        if (this is CollaborativeSubject) {
            fragment.lifecycleScope.launch {
                val error = fragment.pickerViewModel.deleteCollaborative(this@deleteSubject)
                if (error != null) {
                    fragment.notifyError()
                }
            }
        } else {
            fragment.lifecycleScope.launch {
                val response = fragment.pickerViewModel.deleteLocal(this@deleteSubject)
                if (!response) {
                    fragment.notifyError()
                }
            }
        }
    }

    /**
     * With a null id the dialog is shown without calling setSubjectId. The add button relies on
     * this for shared subjects.
     */
    private fun showSubjectDialog(subjectId: String? = null) {
        SubjectCommitDialogFragment().apply {
            subjectId?.let {
                setSubjectId(subjectId)
            }
        }.show(parentFragmentManager, SubjectCommitDialogFragment::class.simpleName)
    }

    private fun openCommitActivity() {
        Intent(context, CommitActivity::class.java).apply {
            putExtra("entity_type", 2)
        }.also {
            this.startActivity(it)
        }
    }

    // region Callbacks

    private fun selectSharedType() {
        pickerViewModel.setSource(TimetableViewModel.Source.SHARED)
    }

    private fun selectLocalType() {
        pickerViewModel.setSource(TimetableViewModel.Source.LOCAL)
    }

    private fun onAddSubjectClick(isShared: Boolean, source: TimetableViewModel.Source) {
        // CommitActivity handles every case except a shared timetable with the SHARED source,
        // which uses the subject dialog. For example, a shared timetable on LOCAL still opens
        // CommitActivity.
        if (!isShared || source != TimetableViewModel.Source.SHARED) {
            openCommitActivity()
        } else {
            showSubjectDialog()
        }
    }

    private fun onSubjectSelect(subject: Subject) = lifecycleScope.launch {
        // first() suspends until the timetable LiveData holds a value, so the branch below never
        // sees a missing timetable once one is loaded.
        val timetable = timetableViewModel.timetable.asFlow().first()
        val source = pickerViewModel.source.value
        // A local subject picked for a shared timetable has to be shared first
        if (timetable is CollaborativeTimetable && source == TimetableViewModel.Source.LOCAL) {
            lifecycleScope.launch {
                // Selecting and dismissing happen only when the add reports true. On false the
                // sheet stays open and no toast is shown.
                if (pickerViewModel.addCollaborativeSubject(CollaborativeSubject(subject))) {
                    timetableViewModel.selectSubject(subject.id)
                    dismiss()
                }
            }
        } else {
            // Shared subjects in a shared timetable, and any subject in a local timetable, are
            // selected directly.
            timetableViewModel.selectSubject(subject.id)
            dismiss()
        }
    }

    // endregion

    // region Utils

    private fun notifyError() {
        // requireContext throws if the fragment is no longer attached when a delete finishes.
        Toast.makeText(requireContext(), R.string.message_error, Toast.LENGTH_SHORT).show()
    }

    private val colorCardCompose: Color
        /**
         * The getter is composable because it reads LocalContext. It turns the Material SURFACE_1
         * elevation colour into a Compose Color for the cards.
         */
        @Composable get() = Color(SurfaceColors.SURFACE_1.getColor(LocalContext.current))

    // endregion

}
