package app.subjectedit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.viewModels
import com.google.android.material.elevation.SurfaceColors
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Term
import zalbevik.android.gradehelper.utilities.MyApplication
import app.viewmodel.SubjectEditViewModel as TeacherChooserViewModel
import theme.AppTheme
import theme.AppFonts.productSansFamily
import theme.primaryTextColor as textColorPrimary
import app.dialog.BaseBottomSheet
import databinding.TeacherChooserBottomSheetBinding
import ui.card.CardPosition
import ui.card.cardBackground
import util.ext.applyBackgroundColor
import app.livedata.resolveAttributeData as resolveColorAttr

class TermChooserBottomSheetFragment : BaseBottomSheet() {
    /**
     * Scoped to the parent fragment so both share one view model and setTerms reaches the parent.
     * requireParentFragment throws if this sheet is not hosted by a fragment.
     */
    private val viewModel: TeacherChooserViewModel by viewModels(
        ownerProducer = { requireParentFragment() }
    )

    private val selectedTerms = mutableStateListOf<Term>()

    companion object {
        val TAG: String = TermChooserBottomSheetFragment::class.java.simpleName
    }

    private var binding: TeacherChooserBottomSheetBinding? = null
    /**
     * Throws if used before onCreateView or after onDestroyView.
     */
    private val requireBinding get() = binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = TeacherChooserBottomSheetBinding.inflate(inflater, container, false)
        return requireBinding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding releases the view hierarchy while the fragment itself may still
        // live on.
        binding = null
    }

    private val colorCardCompose: Color
        @Composable
        get() =
            Color(SurfaceColors.SURFACE_1.getColor(LocalContext.current))

    @Composable
    private fun SelectableTermCard(
        modifier: Modifier = Modifier,
        term: Term,
        selected: Boolean,
        position: CardPosition,
        onClick: () -> Unit,
    ) {
        val context = LocalContext.current
        val locale = MyApplication.getLocale(context)
        // Selected checkboxes grow to 1.1x. The low damping ratio makes the scale overshoot and
        // bounce before it settles.
        val checkboxScale by animateFloatAsState(
            targetValue = if (selected) 1.1f else 1.0f,
            animationSpec = spring(dampingRatio = 0.5f, stiffness = 200f),
            label = "CheckboxScaleAnim",
        )
        Row(
            modifier = modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = 56.dp)
                .cardBackground(position, colorCardCompose)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = ripple(),
                    onClick = onClick,
                )
                .padding(start = 4.dp, end = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(
                checked = selected,
                onCheckedChange = remember(onClick) { { _: Boolean -> onClick() } },
                modifier = Modifier.scale(checkboxScale),
                colors = CheckboxDefaults.colors(
                    checkedColor = MaterialTheme.colorScheme.primary,
                    uncheckedColor = MaterialTheme.colorScheme.onSurfaceVariant,
                ),
            )
            Text(
                text = term.getDisplayName(context, locale),
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 8.dp),
                color = textColorPrimary(),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }

    @Composable
    fun TermChooserView(selectionState: SnapshotStateList<Term>) {
        val terms by viewModel.getTermsForPlannerState().observeAsState(emptyList())
        Column {
            Text(
                text = stringResource(R.string.dialog_choose_terms),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp)
                    .padding(top = 40.dp, bottom = 20.dp),
                color = textColorPrimary(),
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = productSansFamily,
            )
            terms.forEachIndexed { index, term ->
                // Rounded corners depend on where the card sits in the list
                val position = when {
                    // Single is checked first: with one term, index 0 is also the last index and
                    // would otherwise get First.
                    terms.size == 1 -> CardPosition.Single
                    index == 0 -> CardPosition.First
                    index == terms.lastIndex -> CardPosition.Last
                    else -> CardPosition.Middle
                }
                // Membership uses Term equality. Rows match the selection by value, not by
                // instance.
                val selected = selectionState.contains(term)
                SelectableTermCard(
                    modifier = Modifier
                        .padding(horizontal = 24.dp)
                        .then(
                            if (index < terms.lastIndex) Modifier.padding(bottom = 2.dp)
                            else Modifier
                        ),
                    term = term,
                    selected = selected,
                    position = position,
                    onClick = remember(selected, selectionState, term) {
                        {
                            if (selected) selectionState.remove(term) else selectionState.add(term)
                        }
                    },
                )
            }
        }
    }

    private fun applyWindowInsets() {
        // Base padding and margin are read once, outside the listener, so each inset pass adds the
        // system bar height to the original values instead of stacking on what the last pass set.
        val padding = requireBinding.scrollView.paddingBottom

        val params = requireBinding.fabConfirm.layoutParams
        val margin =
            if (params is MarginLayoutParams)
                params.bottomMargin
            else 0

        ViewCompat.setOnApplyWindowInsetsListener(requireBinding.root) { _, insets ->
            val systemBarsBottom =
                insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom

            val scrollView = requireBinding.scrollView
            scrollView.setPadding(
                scrollView.paddingLeft,
                scrollView.paddingTop,
                scrollView.paddingRight,
                padding + systemBarsBottom
            )

            requireBinding.fabConfirm.updateLayoutParams<MarginLayoutParams> {
                bottomMargin = margin + systemBarsBottom
            }

            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // selectedTerms outlives the view, so it is cleared before reseeding when the view is
        // recreated. Otherwise the same terms would be added twice. If the view model has no value
        // yet, the selection starts empty.
        selectedTerms.clear()
        viewModel.getFilteredTerms().value?.let {
            selectedTerms.addAll(it)
        }

        requireBinding.layoutRoot.applyBackgroundColor(
            view.context.resolveColorAttr(R.attr.colorSurface)
        )

        requireBinding.card.apply {
            setCardBackgroundColor(outlineColor)
            strokeColor = outlineColor
        }

        requireBinding.compose.setContent {
            AppTheme {
                TermChooserView(selectedTerms)
            }
        }

        requireBinding.fabConfirm.setOnClickListener {
            // A plain copy is passed, so later edits to the state list do not change what the view
            // model received.
            viewModel.setTerms(selectedTerms.toList())
            dismiss()
        }

        applyWindowInsets()
    }
}
