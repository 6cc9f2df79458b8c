/*
 * Shows a bottom sheet where the user picks a grade category, writes the choice into a view model
 * shared with the parent fragment, then closes. onCreateView inflates a view-binding layout,
 * colors its container and card, and hosts a Compose list in its ComposeView, while onCreateDialog
 * tints the navigation bar to match. The list observes the view model's category LiveData and
 * draws one card row per GradeCategory entry, with a check mark on the current one. A tap stores
 * the new category and dismisses the sheet.
 */
package app.marks

import android.app.Dialog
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
import androidx.compose.material3.MaterialTheme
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
import androidx.fragment.app.viewModels
import ui.card.CardPosition as ItemPosition
import ui.card.cardBackground as itemBackground
import app.dialog.BaseBottomSheet
import app.marks.databinding.BottomSheetCategorySelectionBinding
import app.planner.storage.Grade
import app.viewmodel.GradeEditViewModel
import zalbevik.android.gradehelper.R
import theme.AppTheme
import com.google.android.material.elevation.SurfaceColors
import theme.AppFonts.productSansFamily
import theme.primaryTextColor
import util.ext.applyBackgroundColor as setBackground
import app.livedata.ThemeAttributes.resolveAttributeData

class CategorySelectionBottomSheetFragment : BaseBottomSheet() {
    /**
     * Set only between onCreateView and onDestroyView; reading binding outside that window throws
     * on the !! in the getter.
     */
    private var _binding: BottomSheetCategorySelectionBinding? = null
    private val binding get() = _binding!!

    /**
     * Scoping to the parent fragment shares one view model instance with it, so the sheet must be
     * added as a child fragment or requireParentFragment throws IllegalStateException.
     */
    private val viewModel: GradeEditViewModel by viewModels(ownerProducer = { requireParentFragment() })

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment can outlive its view, so the reference is dropped here to stop holding the
        // destroyed view hierarchy.
        _binding = null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment framework attaches the returned root itself.
        _binding = BottomSheetCategorySelectionBinding.inflate(inflater, container, false)

        // Style background and main card
        binding.container.setBackground(
            resolveAttributeData(
                inflater.context, R.attr.colorSurface
            )
        )
        // Fill and stroke get the same color, so the border does not contrast with the card body.
        binding.card.setCardBackgroundColor(getOutlineColor())
        binding.card.strokeColor = getOutlineColor()

        // Content is wrapped in AppTheme so MaterialTheme and the theme color helpers used below
        // resolve against the app theme.
        binding.composeView.setContent {
            AppTheme {
                CategorySelectionView()
            }
        }

        return binding.root
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // window can be null, in which case the safe call skips the tint; SURFACE_1 is the same
        // color colorCardCompose gives the rows.
        dialog.window?.navigationBarColor = SurfaceColors.SURFACE_1.getColor(requireContext())
        return dialog
    }

    @Composable
    fun CategorySelectionView() {
        // Rows appear in the enum's declaration order.
        val gradeCategoryValues = Grade.GradeCategory.entries
        // observeAsState has no initial value, so category is null until the LiveData emits, and
        // no row is marked selected meanwhile.
        val category by viewModel.getCategoryLiveData().observeAsState()

        // Bottom navigation-bar insets are added to the 24dp padding so the last row stays above
        // the system bar.
        Column(
            modifier = Modifier
                .padding(bottom = 24.dp)
                .windowInsetsPadding(WindowInsets.navigationBars.only(WindowInsetsSides.Bottom)),
        ) {
            Text(
                text = stringResource(id = R.string.add_fragment_pick_category),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp)
                    .padding(top = 40.dp, bottom = 20.dp),
                color = primaryTextColor(),
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = productSansFamily
            )

            // With a single entry, index 0 hits the first branch before lastIndex, so that item
            // gets ItemPosition.First.
            gradeCategoryValues.forEachIndexed { index, item ->
                val position = when (index) {
                    0 -> ItemPosition.First
                    // With three entries, indexes 0, 1 and 2 map to First, Middle and Last.
                    gradeCategoryValues.lastIndex -> ItemPosition.Last
                    else -> ItemPosition.Middle
                }

                val itemName = stringResource(id = item.labelRes)
                val isItemSelected = item == category
                // Every row except the last gets a 2dp bottom gap; with three entries, rows 0 and
                // 1 get it.
                val itemModifier = Modifier
                    .padding(
                        horizontal = 24.dp
                    )
                    .then(
                        if (index < gradeCategoryValues.lastIndex) Modifier
                            .padding(bottom = 2.dp)
                        else Modifier
                    )
                CardButton(
                    modifier = itemModifier,
                    text = itemName,
                    selected = isItemSelected,
                    position = position,
                    onClick = {
                        onCategorySelected(item)
                    }
                )
            }
        }
    }

    /**
     * Draws one full-width row at least 56dp tall, with a background shaped by its list position,
     * a ripple on tap, and a trailing check mark when selected.
     */
    @Composable
    private fun CardButton(
        modifier: Modifier = Modifier,
        text: String,
        selected: Boolean,
        position: ItemPosition,
        onClick: () -> Unit
    ) {
        Row(
            modifier = modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = 56.dp)
                .itemBackground(position, colorCardCompose)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = ripple(),
                    onClick = onClick
                )
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the label all the width left over, which pushes the check mark to
            // the end; long labels are cut to one line with an ellipsis.
            Text(
                text = text,
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 8.dp, vertical = 16.dp),
                color = primaryTextColor(),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyLarge
            )

            // Toggling selected animates the check mark in or out, and the same lambda instance is
            // passed on every recomposition.
            AnimatedVisibility(
                visible = selected,
                content = CategorySelectionComposables.cachedLambda
            )
        }
    }

    /**
     * The getter is composable because it reads LocalContext, so it is evaluated again on each
     * call rather than stored.
     */
    private val colorCardCompose: Color
        @Composable
        get() {
            val bgColorId = SurfaceColors.SURFACE_1
            return Color(bgColorId.getColor(LocalContext.current))
        }

    /**
     * The category is written before dismiss, so the parent's view model holds the new value by
     * the time the sheet closes.
     */
    private fun onCategorySelected(category: Grade.GradeCategory) {
        viewModel.setCategory(category)
        this.dismiss()
    }

    companion object {
        val TAG: String = CategorySelectionBottomSheetFragment::class.java.simpleName
    }

}
