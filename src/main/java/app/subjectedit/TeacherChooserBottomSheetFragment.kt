/*
 * Shows a bottom sheet where the user ticks teachers from the view model's teacher list and hands
 * the choice back to that view model. The view model is scoped to the parent fragment, so the
 * sheet and its host share one instance. On view creation the selection is seeded from
 * filteredTeachers and then edited by the Compose list. It is written back through
 * setSelectedTeachers only when the confirm button is pressed, after which the sheet dismisses. A
 * window-insets listener keeps the scroll content and the button above the system bars.
 */
package app.subjectedit

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.core.view.updatePadding
import androidx.fragment.app.viewModels
import zalbevik.android.gradehelper.CommitActivity
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Teacher
import app.dialog.BaseBottomSheet as BaseBottomSheetFragment
import com.google.android.material.elevation.SurfaceColors
import app.databinding.TeacherChooserBottomSheetBinding
import util.ext.applyBackgroundColor
import ui.card.CardPosition as ItemPosition
import ui.card.cardBackground as itemBackground
import app.livedata.ThemeAttributes.resolveAttributeData as getThemeColor
import app.viewmodel.SubjectEditViewModel as TeacherChooserViewModel
import theme.AppTheme
import theme.AppFonts.productSansFamily as appFontFamily
import theme.primaryTextColor

class TeacherChooserBottomSheetFragment: BaseBottomSheetFragment() {

    /**
     * Backing field for binding, non-null only between onCreateView and onDestroyView.
     */
    private var _binding: TeacherChooserBottomSheetBinding? = null
    /**
     * The parent fragment is the owner, so this is the host's own view model instance;
     * requireParentFragment throws if the sheet is not hosted inside a fragment.
     */
    private val viewModel by viewModels<TeacherChooserViewModel>(ownerProducer = { requireParentFragment() })
    /**
     * Snapshot state, so adding or removing a teacher recomposes every card that reads it; it
     * belongs to the fragment rather than the Compose content and is reseeded on each
     * onViewCreated.
     */
    private val selectedTeachers = mutableStateListOf<Teacher>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Clearing first stops a recreated view from stacking duplicates onto entries left by an
        // earlier view; if filteredTeachers holds no value yet, the selection starts empty.
        selectedTeachers.clear()
        viewModel.filteredTeachers.value?.let {
            selectedTeachers.addAll(it)
        }

        binding.layoutContent.applyBackgroundColor(getThemeColor(view.context, R.attr.colorSurface))

        binding.cardView.run {
            setCardBackgroundColor(outlineColor)
            strokeColor = outlineColor
        }
        // The Compose content edits selectedTeachers directly, so checkbox toggles land in this
        // fragment-level list.
        binding.composeView.setContent {
            AppTheme {
                TeacherChooserView(selectedTeachers)
            }
        }
        // The selection reaches the view model only here; closing the sheet any other way drops
        // the edits. toList hands over a new list, so later edits to the state list do not reach
        // the view model.
        binding.fabConfirm.setOnClickListener {
            viewModel.setSelectedTeachers(selectedTeachers.toList())
            dismiss()
        }

        // Must run after inflation, because it reads the starting padding and margin from the
        // bound views.
        setupInsetsListener()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = TeacherChooserBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the destroyed view hierarchy; any access to binding after this throws.
        _binding = null
    }

    /**
     * Throws a NullPointerException when read outside the view's lifetime.
     */
    private val binding get() = _binding!!

    /**
     * Observes teachersLiveData starting from an empty list, so until the first value arrives only
     * the header and the create card are shown.
     */
    @Composable
    fun TeacherChooserView(selectionState: SnapshotStateList<Teacher>) {
        val items = viewModel.teachersLiveData().observeAsState(emptyList())

        Column {

            Text(
                text = stringResource(R.string.add_subject_select_teachers),
                color = primaryTextColor(),
                fontWeight = FontWeight.SemiBold,
                fontFamily = appFontFamily,
                fontSize = 20.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp)
                    .padding(top = 40.dp, bottom = 20.dp)
            )

            CreateTeacherCard(
                Modifier
                    .padding(horizontal = 24.dp)
                    .padding(bottom = 16.dp)
            ) {
                // Nothing here adds the new teacher to the selection; the list changes only
                // through what teachersLiveData emits.
                startActivity(
                    Intent(context, CommitActivity::class.java).apply {
                        putExtra("entity_type", 7)
                    }
                )
            }

            // Position is picked per index; with three teachers they get First, Middle and Last.
            // The size check comes first, so a lone teacher gets Single rather than First.
            items.value.forEachIndexed { index, teacher ->
                val itemPosition = when {
                    items.value.size == 1 -> ItemPosition.Single
                    index == 0 -> ItemPosition.First
                    index == items.value.lastIndex -> ItemPosition.Last
                    else -> ItemPosition.Middle
                }
                // Matching is by id, so a Teacher object from a different load with the same id
                // still shows as selected.
                val isSelected = selectionState.any { it.id == teacher.id }

                SelectableTeacherCard(
                    modifier = Modifier
                        .padding(horizontal = 24.dp)
                        .run {
                            // A 2dp gap goes under every card except the last; with three
                            // teachers, cards 0 and 1 get it.
                            if (index < items.value.lastIndex) {
                                padding(bottom = 2.dp)
                            } else this
                        },
                    teacher = teacher,
                    selected = isSelected,
                    position = itemPosition
                ) {
                    // isSelected is the value captured at composition; removal drops every entry
                    // with this id, while adding appends this teacher object.
                    if (isSelected) {
                        selectionState.removeAll { it.id == teacher.id }
                    } else {
                        selectionState.add(teacher)
                    }
                }
            }
        }
    }

    @Composable
    private fun SelectableTeacherCard(
        modifier: Modifier = Modifier,
        teacher: Teacher,
        selected: Boolean,
        position: ItemPosition,
        onClick: () -> Unit
    ) {
        // A damping ratio of 0.5 overshoots, so the checkbox bounces as it grows to 1.1x when
        // checked and as it settles back to 1x.
        val checkboxScale by animateFloatAsState(
            targetValue = if (selected) 1.1f else 1f,
            animationSpec = spring(dampingRatio = 0.5f, stiffness = 200f),
            label = "CheckboxScaleAnim"
        )

        Row(
            modifier = modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = 56.dp)
                .itemBackground(position, colorCardCompose.toArgb())
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = ripple(),
                    onClick = onClick
                )
                .padding(start = 4.dp, end = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The new checked value is ignored and onClick is called instead, so tapping the box
            // and tapping the row toggle the same way.
            Checkbox(
                checked = selected,
                onCheckedChange = { onClick() },
                modifier = Modifier.scale(checkboxScale),
                colors = CheckboxDefaults.colors(
                    checkedColor = MaterialTheme.colorScheme.secondary,
                    uncheckedColor = MaterialTheme.colorScheme.onSurfaceVariant
                )
            )

            // A null name shows as an empty row; one ellipsized line keeps long names from growing
            // the row past its 56dp minimum.
            Text(
                text = teacher.name.orEmpty(),
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 8.dp),
                color = primaryTextColor(),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }

    @Composable
    private fun CreateTeacherCard(
        modifier: Modifier = Modifier,
        onClick: () -> Unit
    ) {
        Row(
            modifier = modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = 56.dp)
                .itemBackground(ItemPosition.Single, MaterialTheme.colorScheme.primary.toArgb())
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Default.Add,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onPrimary
            )
            Text(
                text = stringResource(id = R.string.label_create),
                modifier = Modifier.padding(start = 16.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }

    /**
     * Reads LocalContext, so it can only be read during composition.
     */
    private val colorCardCompose: Color
        @ReadOnlyComposable
        @Composable
        get() = Color(SurfaceColors.SURFACE_1.getColor(LocalContext.current))

    private fun setupInsetsListener() {
        // Both values are captured once, before any insets arrive, so each pass adds the inset to
        // the layout's own values instead of to the previous result. For example, padding 16 plus
        // a bottom inset of 48 gives 64, and a repeat pass with 48 still gives 64.
        val initialPaddingBottom = binding.scrollView.paddingBottom
        val initialMarginBottom = binding.fabConfirm.run {
            (layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin
        } ?: 0

        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val bottomInset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom

            binding.scrollView.updatePadding(
                bottom = initialPaddingBottom + bottomInset
            )

            binding.fabConfirm.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                bottomMargin = initialMarginBottom + bottomInset
            }

            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
    }

    companion object {
        /**
         * Holds the class's simple name.
         */
        val TAG: String = TeacherChooserBottomSheetFragment::class.java.simpleName
    }
}
