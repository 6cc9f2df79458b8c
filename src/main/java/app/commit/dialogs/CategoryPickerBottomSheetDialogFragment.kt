/*
 * Shows a bottom sheet listing three exam categories and sends the chosen one back to whoever
 * listens on the activity's fragment manager. onCreateView inflates a view binding and fills its
 * ComposeView with MainView, wrapped in ThemeBox. MainView draws a title and three CardButton
 * rows, marking the row that matches the category code passed in the arguments. Tapping a row
 * calls sendCategoryResult, which posts that category's code under ACTION_CATEGORY_SELECTED and
 * closes the sheet.
 */
package app.commit.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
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
import androidx.core.os.bundleOf
import app.dialog.BaseBottomSheet
import com.google.android.material.elevation.SurfaceColors
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Exam
import databinding.BottomSheetCategoryPickerBinding
import androidx.compose.ui.graphics.Shape
import listitems.ListItemShape
import listitems.listItemBackground
import theme.AppTheme as ThemeBox
import theme.AppFonts.productSansFamily as appFontFamily
import theme.rippleColor
import theme.primaryTextColor as titleColor
import app.account.ui.primaryTextStyle as bodyTextStyle

class CategoryPickerBottomSheetDialogFragment : BaseBottomSheet(true, true) {

    /**
     * Holds the inflated binding. The binding getter throws if it is read before onCreateView has
     * set this field.
     */
    private var _binding: BottomSheetCategoryPickerBinding? = null
    private val binding: BottomSheetCategoryPickerBinding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToParent is false because the fragment framework adds the returned root view to
        // the container itself.
        _binding = BottomSheetCategoryPickerBinding.inflate(inflater, container, false)
        binding.composeView.setContent {
            ThemeBox {
                MainView()
            }
        }
        return binding.root
    }

    @Composable
    fun MainView(
        modifier: Modifier = Modifier
    ) {
        // The bottom padding is added on top of the navigation bar inset, so the last card sits
        // 24dp above the system navigation area.
        Column(
            modifier = modifier
                .padding(bottom = 24.dp)
                .windowInsetsPadding(WindowInsets.navigationBars.only(WindowInsetsSides.Bottom))
        ) {
            Text(
                text = stringResource(R.string.event_commit_add_category),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp)
                    .padding(top = 40.dp, bottom = 20.dp),
                color = titleColor(),
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = appFontFamily,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )

            // The cards reuse MainView's modifier parameter, so whatever a caller passes to
            // MainView is applied to each card as well. With the default Modifier this adds
            // nothing. The 2dp bottom padding leaves a small gap between stacked cards.
            CardButton(
                modifier = modifier
                    .padding(horizontal = 24.dp)
                    .then(Modifier.padding(bottom = 2.dp)),
                text = stringResource(Exam.Category.WRITTEN.labelResId),
                selected = selectedCategory == Exam.Category.WRITTEN,
                position = ListItemShape.top,
                onClick = { sendCategoryResult(Exam.Category.WRITTEN) }
            )
            // No position given, so this card uses the default middle shape.
            CardButton(
                modifier = modifier
                    .padding(horizontal = 24.dp)
                    .then(Modifier.padding(bottom = 2.dp)),
                text = stringResource(Exam.Category.ORAL.labelResId),
                selected = selectedCategory == Exam.Category.ORAL,
                onClick = { sendCategoryResult(Exam.Category.ORAL) }
            )
            // The last card has no bottom gap, and its bottom shape closes the group that the top
            // shape opened.
            CardButton(
                modifier = modifier
                    .padding(horizontal = 24.dp),
                text = stringResource(Exam.Category.PRACTICAL.labelResId),
                selected = selectedCategory == Exam.Category.PRACTICAL,
                position = ListItemShape.bottom,
                onClick = { sendCategoryResult(Exam.Category.PRACTICAL) }
            )
        }
    }

    /**
     * Draws one full-width row at least 56dp tall, with the label on the left and a small dot on
     * the right that appears only while selected is true.
     */
    @Composable
    private fun CardButton(
        modifier: Modifier = Modifier,
        text: String,
        selected: Boolean,
        position: Shape = ListItemShape.middle,
        onClick: () -> Unit,
    ) {
        // The background comes before clickable, so the ripple is drawn over the card
        // background. Padding comes after it, so the whole card, padding included, takes the tap.
        Row(
            modifier = modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = 56.dp)
                .listItemBackground(position, colorCardCompose)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = ripple(color = rippleColor()),
                    onClick = onClick
                )
                .padding(horizontal = 16.dp)
        ) {
            // weight(1f) makes the label take all width the dot does not use, which keeps the dot
            // at the right edge. A long label is cut to one line with an ellipsis, and the end
            // padding keeps it 16dp away from the dot.
            Text(
                modifier = Modifier
                    .weight(1f)
                    .align(Alignment.CenterVertically)
                    .padding(vertical = 16.dp)
                    .padding(end = 16.dp),
                text = text,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = bodyTextStyle()
            )
            // With no transitions given, AnimatedVisibility uses its default enter and exit
            // animations whenever selected changes.
            AnimatedVisibility(
                visible = selected,
                modifier = Modifier.align(Alignment.CenterVertically)
            ) {
                Box(
                    modifier = Modifier
                        .size(12.dp)
                        .background(
                            color = MaterialTheme.colorScheme.primary,
                            shape = CircleShape
                        )
                )
            }
        }
    }

    /**
     * Resolves the Material SURFACE_1 color for the current context on each read. It only reads a
     * composition local, which is why it can be marked ReadOnlyComposable.
     */
    private val colorCardCompose: Color
        @Composable
        @ReadOnlyComposable
        get() = Color(SurfaceColors.SURFACE_1.getColor(LocalContext.current))

    /**
     * Re-reads the arguments on every access. When there are no arguments or the key is absent, -1
     * is passed to fromCode. If fromCode returns null, every comparison in MainView is false and
     * no card shows the dot.
     */
    private val selectedCategory: Exam.Category?
        get() {
            return Exam.Category.fromCode(
                arguments?.getInt(ARGUMENT_CATEGORY, -1) ?: -1
            )
        }

    /**
     * Posts the result on the activity's supportFragmentManager, so a listener has to be
     * registered there rather than on a parent fragment's manager. The bundle carries only
     * category.code under RESULT_KEY_CATEGORY. If the fragment has no activity, the safe calls
     * skip posting, but the sheet is still dismissed.
     */
    private fun sendCategoryResult(category: Exam.Category) {
        activity?.supportFragmentManager?.setFragmentResult(
            ACTION_CATEGORY_SELECTED,
            bundleOf(
                RESULT_KEY_CATEGORY to category.code
            )
        )
        dismiss()
    }

    /**
     * Each key is prefixed with the class name, which keeps it apart from other keys in the same
     * bundle or fragment manager.
     */
    companion object {
        const val ARGUMENT_CATEGORY = "CategoryPickerBottomSheetDialogFragment:ARGUMENT_CATEGORY"
        const val ACTION_CATEGORY_SELECTED = "CategoryPickerBottomSheetDialogFragment:ACTION_CATEGORY_SELECTED"
        const val RESULT_KEY_CATEGORY = "CategoryPickerBottomSheetDialogFragment:RESULT_KEY_CATEGORY"
    }
}
