/*
 * Shows a bottom sheet where the user picks one of five sort orders for grades. The chosen order
 * is shared with the host activity through an activity-scoped GradesViewModel. onCreateView
 * inflates a view-binding layout, colours the sheet and card, and gives its ComposeView the
 * SortSelectionView content inside AppTheme. SortSelectionView observes sortedGrades to decide
 * which row shows a check mark. Tapping a row calls selectSortOption, which stores the choice in
 * the view model and closes the sheet.
 */
package app.subjects

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.databinding.SortFragmentBinding
import zalbevik.android.gradehelper.utilities.MyApplication
import app.dialog.BaseBottomSheet
import app.viewmodel.GradesViewModel
import app.viewmodel.GradeViewModelFactory2
import app.livedata.ThemeAttributes
import theme.AppTheme
import com.google.android.material.elevation.SurfaceColors
import theme.AppFonts.productSansFamily as titleFontFamily
import theme.primaryTextColor as titleTextColor
import ui.card.CardPosition as ItemPosition
import app.subjects.SubjectListFragment.SortOrder
import ui.card.cardBackground
import ui.text.listItemTextStyle
import util.ext.applyBackgroundColor

/**
 * Declared open so a subclass can override sortViewModel and supply its own instance.
 */
open class SortBottomSheetFragment2 : BaseBottomSheet() {

    companion object

    /**
     * Set in onCreateView and cleared in onDestroyView, so the view hierarchy is held only while
     * the fragment's view exists.
     */
    private var binding: SortFragmentBinding? = null
    /**
     * Scoped to the activity, so other fragments of the same activity see the same
     * GradesViewModel. The factory lambda is used only when no instance exists yet in that scope.
     */
    open val sortViewModel: GradesViewModel by activityViewModels { createViewModelFactory() }

    /**
     * Assumes the application is a MyApplication; any other application type makes the cast throw
     * on first use of sortViewModel.
     */
    private fun createViewModelFactory(): ViewModelProvider.Factory {
        val application = requireActivity().application
        val gradeRepository = (activity?.application as MyApplication).gradeRepository
        val termRepository = (activity?.application as MyApplication).termRepository
        return GradeViewModelFactory2(application, gradeRepository, termRepository)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = SortFragmentBinding.inflate(inflater, container, false).apply {
            // The background comes from the colorSurface attribute of the inflater's context, so
            // it follows the theme that context carries.
            sheetLayout.applyBackgroundColor(ThemeAttributes.resolveColor(inflater.context, R.attr.colorSurface))
            // Fill and stroke both use outlineColor, so the card's border blends into its fill.
            card.setCardBackgroundColor(outlineColor)
            card.strokeColor = outlineColor

            // AppTheme wraps the content so the Material3 Text and Icon inside pick up the app's
            // theme values.
            composeView.setContent {
                AppTheme {
                    SortSelectionView()
                }
            }
        }

        // The non-null assertion relies on the assignment a few lines above in this same call.
        return binding!!.root
    }

    /**
     * setSorting runs before dismiss, so the choice reaches the activity-scoped view model. That
     * view model outlives this sheet.
     */
    private fun selectSortOption(sort: SortOrder) {
        sortViewModel.setSorting(sort)
        dismiss()
    }

    @Composable
    fun SortSelectionView() {
        // observeAsState triggers recomposition whenever sortedGrades emits, so a new emission
        // moves the check mark while the sheet is still open.
        val sorted by sortViewModel.sortedGrades.observeAsState()
        // Until sortedGrades emits a value, or if it holds null, SortOrder.getDefault() gets the check
        // mark.
        val selected = sorted?.sorting ?: SortOrder.getDefault()
        // This list fixes the row order, and each row's index decides its card shape and spacing
        // below.
        val options = listOf(
            SortOrder.SUBJECT,
            SortOrder.RECENT,
            SortOrder.OLDER,
            SortOrder.HIGHER,
            SortOrder.LOWER
        )

        Column(
            modifier = Modifier
                .padding(bottom = 24.dp)
                .windowInsetsPadding(WindowInsets.navigationBars.only(WindowInsetsSides.Bottom))
        ) {
            Text(
                text = stringResource(R.string.marks_fragment_dialog_sort_sortby),
                color = titleTextColor(),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = titleFontFamily,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 24.dp, end = 24.dp, top = 40.dp, bottom = 20.dp)
            )

            // With five options, index 0 maps to First, index 4 (lastIndex) to Last, and indexes 1
            // to 3 to Middle. With a single option, index 0 matches First before lastIndex is
            // checked.
            options.forEachIndexed { index, option ->
                val cardPosition = when (index) {
                    0 -> ItemPosition.First
                    options.lastIndex -> ItemPosition.Last
                    else -> ItemPosition.Middle
                }

                SortOption(
                    label = stringResource(id = getSortLabelRes(option)),
                    selected = selected == option,
                    cardPosition = cardPosition,
                    onClick = { selectSortOption(option) },
                    modifier = Modifier
                        .padding(horizontal = 16.dp)
                        .then(
                            if (index < options.lastIndex) {
                                // Rows 0 to 3 get a 2dp gap below them, while the last row gets
                                // none and relies on the Column's 24dp bottom padding.
                                Modifier.padding(bottom = 2.dp)
                            } else {
                                Modifier
                            }
                        ),
                )
            }
        }
    }

    @Composable
    private fun SortOption(
        modifier: Modifier = Modifier,
        label: String,
        selected: Boolean,
        cardPosition: ItemPosition = ItemPosition.Middle,
        onClick: () -> Unit,
    ) {
        // clickable sits after cardBackground and before the inner horizontal padding. As a
        // result, the touch target and ripple span the whole card, including its 16dp inner
        // margins.
        Row(
            modifier = modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = 56.dp)
                .cardBackground(cardPosition, colorCardCompose)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = ripple(),
                    onClick = onClick
                )
                .padding(horizontal = 16.dp),
        ) {
            // weight(1f) gives the label all the width left after the check icon, and a long label
            // is cut to one line with an ellipsis.
            Text(
                text = label,
                modifier = Modifier
                    .weight(1f)
                    .align(Alignment.CenterVertically)
                    .padding(top = 16.dp, end = 16.dp, bottom = 16.dp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = listItemTextStyle(),
            )
            // Check mark shown only on the currently selected option
            AnimatedVisibility(
                visible = selected,
                modifier = Modifier.align(Alignment.CenterVertically),
            ) {
                Icon(imageVector = Icons.Rounded.Check, contentDescription = null)
            }
        }
    }

    /**
     * This when is an expression with no else branch, so adding a value to SortOrder requires a
     * matching string here.
     */
    private fun getSortLabelRes(sort: SortOrder): Int = when (sort) {
        SortOrder.SUBJECT -> R.string.marks_fragment_dialog_sort_subject
        SortOrder.RECENT -> R.string.marks_fragment_dialog_sort_recent
        SortOrder.OLDER -> R.string.marks_fragment_dialog_sort_older
        SortOrder.HIGHER -> R.string.marks_fragment_dialog_sort_higher
        SortOrder.LOWER -> R.string.marks_fragment_dialog_sort_lower
    }

    /**
     * The getter is read at each composition from the current context, so the SURFACE_1 elevation
     * colour follows that context's theme.
     */
    private val colorCardCompose: Color
        @Composable get() = Color(SurfaceColors.SURFACE_1.getColor(LocalContext.current))

    /**
     * super.onDestroyView runs first, then the binding is dropped so the destroyed views can be
     * collected.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }
}
