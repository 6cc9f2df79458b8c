/*
 * Shows a bottom sheet that lists terms from a GradeEditViewModel shared with the parent fragment.
 * It marks the currently selected term with a check, and a tap writes the new choice back to that
 * view model and closes the sheet. onCreateView inflates a binding whose ComposeView hosts the
 * list. The Compose tree observes two LiveData values, so rows and the check redraw when either
 * changes. The binding is only valid between onCreateView and onDestroyView.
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
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.ripple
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
import com.google.android.material.elevation.SurfaceColors
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.databinding.TermSelectionBottomSheetBinding
import zalbevik.android.gradehelper.utilities.MyApplication
import app.dialog.BaseBottomSheet
import app.viewmodel.GradeEditViewModel
import theme.AppTheme
import theme.primaryTextColor
import theme.AppFonts.productSansFamily
import ui.card.CardPosition as ItemPosition
import ui.card.cardBackground as listItemBackground
import util.ext.applyBackgroundColor as setBackground
import app.livedata.ThemeAttributes.resolveAttributeData as getThemeColor

class TermSelectionBottomSheetFragment : BaseBottomSheet() {

    companion object {
        val TAG: String = TermSelectionBottomSheetFragment::class.java.simpleName
    }

    /**
     * ownerProducer scopes the view model to the parent fragment, so this sheet must be shown as a
     * child fragment, or requireParentFragment throws. Sharing that instance lets the parent see
     * the value passed to setTermId.
     */
    private val viewModel by viewModels<GradeEditViewModel>(
        ownerProducer = { requireParentFragment() }
    )

    private var _binding: TermSelectionBottomSheetBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView has cleared the backing field.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = TermSelectionBottomSheetBinding.inflate(inflater, container, false)
        // The !! requires the inflated layout to contain contentLayout; the binding types it as
        // nullable.
        binding.contentLayout!!.setBackground(getThemeColor(inflater.context, R.attr.colorSurface))
        binding.cardView.apply {
            // Background and stroke use the same outline color, so the card shows as one solid
            // block behind the rows.
            setCardBackgroundColor(getOutlineColor())
            strokeColor = getOutlineColor()
        }
        binding.composeView.setContent {
            AppTheme {
                TermSelectionView()
            }
        }
        return binding.root
    }

    @Composable
    private fun CardButton(
        modifier: Modifier = Modifier,
        text: String,
        checked: Boolean,
        position: ItemPosition,
        onClick: () -> Unit
    ) {
        // The position-based background comes before clickable, so the ripple draws over it.
        // Padding comes after clickable, so the whole row, padding included, responds to taps.
        Row(
            modifier = modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = 56.dp)
                .listItemBackground(position, colorCardCompose)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = ripple(),
                    onClick = onClick
                )
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text all width left over by the icon, so long names are cut to
            // one ellipsized line and the check stays at the end.
            Text(
                text = text,
                style = MaterialTheme.typography.body1,
                color = primaryTextColor(),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 8.dp, vertical = 16.dp)
            )
            // The check fades in or out when the selection changes while the sheet is open, rather
            // than popping.
            AnimatedVisibility(visible = checked) {
                Icon(
                    imageVector = Icons.Rounded.Check,
                    contentDescription = null
                )
            }
        }
    }

    /**
     * Read in composition from the current context; it is the same SURFACE_1 tone used for the
     * navigation bar in onCreateDialog.
     */
    private val colorCardCompose: Color
        @Composable get() = Color(SurfaceColors.SURFACE_1.getColor(LocalContext.current))

    @Composable
    fun TermSelectionView() {
        // Until the LiveData emits, terms is empty and no rows are drawn. selectedTerm stays null
        // until termLiveData emits, so no row is checked.
        val terms by viewModel.termsLiveData.observeAsState(emptyList())
        val selectedTerm by viewModel.termLiveData.observeAsState()
        val locale = MyApplication.getLocale(LocalContext.current)

        Column(
            modifier = Modifier
                .padding(bottom = 24.dp)
                .windowInsetsPadding(WindowInsets.navigationBars.only(WindowInsetsSides.Bottom))
        ) {
            Text(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp)
                    .padding(top = 40.dp, bottom = 20.dp),
                text = stringResource(id = R.string.add_fragment_pick_term),
                color = primaryTextColor(),
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = productSansFamily
            )

            terms.forEachIndexed { index, term ->
                val position = when {
                    terms.size == 1 -> ItemPosition.Single
                    index == 0 -> ItemPosition.First
                    index == terms.lastIndex -> ItemPosition.Last
                    else -> ItemPosition.Middle
                }
                val name = term.getDisplayName(LocalContext.current, locale)
                // Matching by id rather than by object equality keeps the check on a term even
                // when the list emits new instances with the same id.
                val checked = selectedTerm != null && term.id == selectedTerm!!.id

                // Small gap below every card except the last one
                val modifier = Modifier
                    .padding(horizontal = 24.dp)
                    .then(
                        if (index < terms.lastIndex) Modifier.padding(bottom = 2.dp) else Modifier
                    )

                // Each click lambda captures its own term.id, so the tapped row's id is what
                // reaches selectTerm.
                CardButton(modifier = modifier, text = name, checked = checked, position = position) {
                    selectTerm(term.id)
                }
            }
        }
    }

    /**
     * The id is written to the shared view model before dismiss, so the parent gets the choice
     * even though this sheet is going away.
     */
    private fun selectTerm(termId: Long) {
        viewModel.setTermId(termId)
        dismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // super runs first; clearing the field afterwards stops the fragment holding views after
        // they are destroyed.
        _binding = null
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            // window can be null, hence the safe call. SURFACE_1 makes the system navigation bar
            // match the row color.
            window?.navigationBarColor =
                SurfaceColors.SURFACE_1.getColor(requireContext())
        }
    }
}
