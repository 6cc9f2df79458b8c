/*
 * Shows a bottom sheet where the user picks one date filter for the agenda list. onCreateView
 * inflates a view binding, colors the content layout and card, and hosts the Compose MainView,
 * which lists seven filter rows. Tapping a row copies the current view options with the chosen
 * filter, passes them to updateOptions and dismisses the sheet. The view model is scoped to the
 * hosting activity, so the choice outlives the sheet. onCreateDialog separately tints the dialog's
 * navigation bar with the surface color.
 */
package agenda

import android.app.Application
import android.app.Dialog
import android.content.Context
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
import zalbevik.android.gradehelper.utilities.MyApplication
import app.viewmodel.AgendaViewModel
import app.viewmodel.EventViewModelFactory
import theme.AppTheme
import theme.AppFonts.productSansFamily as appFontFamily
import theme.rippleColor
import theme.primaryTextColor as titleTextColor
import androidx.compose.ui.graphics.Shape
import listitems.ListItemShape
import listitems.listItemBackground
import app.account.ui.primaryTextStyle as defaultTextStyle
import util.ext.ViewUtils
import app.livedata.ThemeAttributes
import app.dialog.BaseBottomSheet
import com.google.android.material.elevation.SurfaceColors
import databinding.FragmentFilteringBottomSheetBinding

class FilteringBottomSheetFragment : BaseBottomSheet() {
  /**
   * Assigned in onCreateView and null before then.
   */
  private var binding: FragmentFilteringBottomSheetBinding? = null
  /**
   * Scoped to the activity, so the sheet and its host share one AgendaViewModel. The factory is
   * only built on first access, which needs the fragment to be attached.
   */
  val viewModel: AgendaViewModel by activityViewModels { createViewModelFactory() }

  /**
   * Throws NullPointerException if called before onCreateView has assigned the binding.
   */
  private fun getBinding(): FragmentFilteringBottomSheetBinding {
    return binding!!
  }

  /**
   * Requires an attached activity whose application is a MyApplication, because the cast throws
   * otherwise.
   */
  private fun createViewModelFactory(): ViewModelProvider.Factory {
    val application: Application = requireActivity().application
    return EventViewModelFactory(
      application,
      (activity?.application as MyApplication).eventRepository
    )
  }

  /**
   * The getter reads LocalContext, so it only works inside a composition. It resolves the elevated
   * surface color again on each read.
   */
  private val colorCardCompose: Color
    @Composable get() = Color(SurfaceColors.SURFACE_1.getColor(LocalContext.current))

  /**
   * If options has no value yet, the filter is applied to a default ViewOptions. copy keeps all
   * other fields, so with filtering TODAY, tapping ALL changes only filtering to ALL. The sheet
   * closes right after the update.
   */
  private fun setDateFilter(dateFilter: AgendaViewModel.DateFilter) {
    val options = viewModel.options.value ?: AgendaViewModel.ViewOptions()
    viewModel.updateOptions(options.copy(filtering = dateFilter))
    dismiss()
  }

  /**
   * One selectable row; position picks the corner shape so that top, middle and bottom rows stack
   * into one grouped card.
   */
  @Composable
  private fun CardButton(
    modifier: Modifier = Modifier,
    label: String,
    selected: Boolean,
    position: Shape = ListItemShape.middle,
    onClick: () -> Unit
  ) {
    // The ripple is scoped to a remembered interaction source, and padding comes after clickable,
    // so the whole row, padding included, reacts to taps.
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
      // weight(1f) gives the label all remaining width, keeping the check icon at the right edge;
      // long labels are cut to one ellipsized line.
      Text(
        text = label,
        style = defaultTextStyle(),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        modifier = Modifier
          .weight(1f)
          .align(Alignment.CenterVertically)
          .padding(vertical = 16.dp)
          .padding(end = 16.dp)
      )
      // The check mark animates in and out when selected changes instead of jumping.
      AnimatedVisibility(
        visible = selected,
        modifier = Modifier.align(Alignment.CenterVertically)
      ) {
        Icon(imageVector = Icons.Rounded.Check, contentDescription = null)
      }
    }
  }


  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    binding = FragmentFilteringBottomSheetBinding.inflate(inflater, container, false)
    // The content layout background is set to the theme's colorSurface, resolved from the
    // inflater's context.
    ViewUtils.applyBackgroundColor(
      getBinding().contentLayout,
      ThemeAttributes.resolveAttributeData(
        inflater.context,
        R.attr.colorSurface
      )
    )
    val card = getBinding().card
    // Background and stroke get the same outline color, so the border does not stand out from the
    // card fill.
    card.setCardBackgroundColor(getOutlineColor())
    card.setStrokeColor(getOutlineColor())
    // Wrapped in AppTheme so the theme-based colors and text styles inside MainView resolve.
    getBinding().composeView.setContent {
      AppTheme {
        MainView()
      }
    }
    return getBinding().getRoot()
  }

  /**
   * Each row's check mark compares options.value at composition time; nothing here collects
   * options, and a tap dismisses the sheet anyway.
   */
  @Composable
  fun MainView(modifier: Modifier = Modifier) {
    // The bottom navigation-bar inset is added to the 24dp padding so the last row stays clear of
    // the system bar.
    Column(
      modifier = modifier
        .padding(bottom = 24.dp)
        .windowInsetsPadding(WindowInsets.navigationBars.only(WindowInsetsSides.Bottom))
    ) {
      Text(
        text = stringResource(R.string.task_filter_date),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        color = titleTextColor(),
        fontSize = 20.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = appFontFamily,
        modifier = Modifier
          .fillMaxWidth()
          .padding(horizontal = 24.dp)
          .padding(top = 40.dp, bottom = 20.dp)
      )
      // The first and last cards get their own position, the ones between use the default
      CardButton(
        label = stringResource(AgendaViewModel.DateFilter.YESTERDAY.labelRes),
        position = ListItemShape.top,
        selected = viewModel.options.value?.filtering == AgendaViewModel.DateFilter.YESTERDAY,
        modifier = modifier
          .padding(horizontal = 24.dp)
          .then(
            Modifier
              .padding(bottom = 2.dp)
          ),
        onClick = { setDateFilter(AgendaViewModel.DateFilter.YESTERDAY) }
      )
      // Every row builds on MainView's modifier parameter, so anything passed in applies to the
      // column and again to each row. Middle rows keep the default middle shape and a 2dp gap
      // below.
      CardButton(
        label = stringResource(AgendaViewModel.DateFilter.TODAY.labelRes),
        selected = viewModel.options.value?.filtering == AgendaViewModel.DateFilter.TODAY,
        modifier = modifier
          .padding(horizontal = 24.dp)
          .then(
            Modifier
              .padding(bottom = 2.dp)
          ),
        onClick = { setDateFilter(AgendaViewModel.DateFilter.TODAY) }
      )
      CardButton(
        label = stringResource(AgendaViewModel.DateFilter.TOMORROW.labelRes),
        selected = viewModel.options.value?.filtering == AgendaViewModel.DateFilter.TOMORROW,
        modifier = modifier
          .padding(horizontal = 24.dp)
          .then(
            Modifier
              .padding(bottom = 2.dp)
          ),
        onClick = { setDateFilter(AgendaViewModel.DateFilter.TOMORROW) }
      )
      CardButton(
        label = stringResource(AgendaViewModel.DateFilter.NEXT_7_DAYS.labelRes),
        selected = viewModel.options.value?.filtering == AgendaViewModel.DateFilter.NEXT_7_DAYS,
        modifier = modifier
          .padding(horizontal = 24.dp)
          .then(
            Modifier
              .padding(bottom = 2.dp)
          ),
        onClick = { setDateFilter(AgendaViewModel.DateFilter.NEXT_7_DAYS) }
      )
      CardButton(
        label = stringResource(AgendaViewModel.DateFilter.THIS_MONTH.labelRes),
        selected = viewModel.options.value?.filtering == AgendaViewModel.DateFilter.THIS_MONTH,
        modifier = modifier
          .padding(horizontal = 24.dp)
          .then(
            Modifier
              .padding(bottom = 2.dp)
          ),
        onClick = { setDateFilter(AgendaViewModel.DateFilter.THIS_MONTH) }
      )
      CardButton(
        label = stringResource(AgendaViewModel.DateFilter.NEXT_MONTH.labelRes),
        selected = viewModel.options.value?.filtering == AgendaViewModel.DateFilter.NEXT_MONTH,
        modifier = modifier
          .padding(horizontal = 24.dp)
          .then(
            Modifier
              .padding(bottom = 2.dp)
          ),
        onClick = { setDateFilter(AgendaViewModel.DateFilter.NEXT_MONTH) }
      )
      // The last row takes the bottom shape and has no gap below, since the column's bottom
      // padding handles the spacing.
      CardButton(
        label = stringResource(AgendaViewModel.DateFilter.ALL.labelRes),
        position = ListItemShape.bottom,
        selected = viewModel.options.value?.filtering == AgendaViewModel.DateFilter.ALL,
        modifier = modifier
          .padding(horizontal = 24.dp),
        onClick = { setDateFilter(AgendaViewModel.DateFilter.ALL) }
      )
    }
  }

  /**
   * When the fragment has no context, the dialog is returned without the navigation bar tint. A
   * null window also skips the tint through the safe call.
   */
  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val dialog: Dialog = super.onCreateDialog(savedInstanceState)
    val window = dialog.window
    val context: Context = context ?: return dialog
    window?.setNavigationBarColor(ThemeAttributes.resolveAttributeData(context, R.attr.colorSurface))
    return dialog
  }
}
