/*
 * Composable extensions on SettingsBottomSheetFragment draw the rows of the agenda settings sheet:
 * filter toggles, a layout picker, a view toggle and a reset button. Each section observes
 * viewModel.options as Compose state. Each control writes back by passing a modified copy of those
 * options to viewModel.updateOptions, and the next LiveData emission recomposes every section.
 * ListItemShape values top, middle, bottom and single join adjacent rows into visual groups. The
 * shared transitions and row colour are declared at the end.
 */
package agenda

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.account.ui.SectionHeader
import app.account.ui.primaryTextStyle as bodyTextStyle
import app.account.ui.secondaryTextStyle

import zalbevik.android.gradehelper.R

import listitems.ListItemShape
import listitems.listItemBackground

import app.viewmodel.AgendaViewModel.ViewLayout
import app.viewmodel.AgendaViewModel.ViewOptions

import theme.AppFonts.productSansFamily as appFontFamily
import theme.secondaryTextColor

@Composable
fun SettingsBottomSheetFragment.FilterSection(modifier: Modifier) {
    // Until the LiveData emits, the rows show a default ViewOptions(). Each later emission
    // recomposes this section because the value is read through the delegate.
    val options by viewModel.options.observeAsState(ViewOptions())

    // The date filter row exists only in the LIST layout. For example, BOARD gives false, which
    // hides the date row.
    val isExpanded = options.layout == ViewLayout.LIST

    // The header stays visible in every layout, even when only the two switches remain.
    SectionHeader(modifier, stringResource(R.string.label_filter))
    // Showing or hiding animates with the 300 ms fade and vertical expand or shrink declared
    // below, so the rows under it slide rather than jump.
    AnimatedVisibility(
        visible = isExpanded,
        enter = sectionEnterTransition,
        exit = sectionExitTransition
    ) {
        // region Task date
        Row(
            modifier = modifier
                .padding(bottom = 2.dp)
                .defaultMinSize(minHeight = 60.dp)
                .listItemBackground(ListItemShape.top, sectionBackgroundColor())
                .clickable(onClick = {
                    FilteringBottomSheetFragment().show(childFragmentManager, FilteringBottomSheetFragment::class.simpleName)
                })
                .padding(horizontal = 16.dp),
        ) {
            // The whole row, including its horizontal padding, opens FilteringBottomSheetFragment
            // through childFragmentManager, tagged with its simple class name. This label takes
            // the remaining width, which keeps the value and chevron against the right edge.
            Text(
                text = stringResource(R.string.task_date),
                modifier = Modifier
                    .weight(1f)
                    .padding(vertical = 16.dp)
                    .padding(end = 16.dp)
                    .align(Alignment.CenterVertically),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = bodyTextStyle(),
            )

            // This shows the label of the current filtering choice, which is set in the other
            // sheet. Without a weight it keeps its natural width and is cut with an ellipsis after
            // one line.
            Text(
                text = stringResource(options.filtering.labelRes),
                modifier = Modifier
                    .padding(vertical = 16.dp)
                    .padding(end = 4.dp)
                    .align(Alignment.CenterVertically),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = secondaryTextStyle().copy(fontSize = 16.sp),
            )
            // The chevron only decorates the row, so a null contentDescription keeps it out of
            // accessibility output.
            Image(
                imageVector = ImageVector.vectorResource(R.drawable.ic_chevron_right_grey600_24dp),
                contentDescription = null,
                modifier = Modifier
                    .size(24.dp)
                    .align(Alignment.CenterVertically),
                colorFilter = ColorFilter.tint(secondaryTextColor()),
            )
        }
        // endregion
    }

    // region Task completed
    Row(
        modifier = modifier
            .padding(bottom = 2.dp)
            .listItemBackground(
                if (isExpanded) ListItemShape.middle else ListItemShape.top,
                sectionBackgroundColor()
            )
            .padding(horizontal = 16.dp),
    ) {
        // This row's shape depends on isExpanded: it is middle when the date row sits above it and
        // top when it leads the group, so the group's rounded corners stay correct in every
        // layout.
        Text(
            text = stringResource(R.string.task_completed),
            modifier = Modifier
                .align(Alignment.CenterVertically)
                .padding(vertical = 16.dp),
            style = bodyTextStyle(),
        )
        // The weighted spacer pushes the switch to the trailing edge whatever the label length.
        Spacer(modifier = Modifier.weight(1f))
        // The callback copies the options observed at the last recomposition and changes only
        // isShowingCompleted, so every other setting passes through unchanged.
        Switch(
            checked = options.isShowingCompleted,
            onCheckedChange = { viewModel.updateOptions(options.copy(isShowingCompleted = it)) },
            modifier = Modifier
                .align(Alignment.CenterVertically)
                .padding(vertical = 8.dp),
        )
    }
    // endregion

    // region Task archived
    Row(
        modifier = modifier
            .listItemBackground(ListItemShape.bottom, sectionBackgroundColor())
            .padding(horizontal = 16.dp),
    ) {
        // This row always closes the filter group with the bottom shape, so it takes no 2 dp gap
        // below it.
        Text(
            text = stringResource(R.string.task_archived),
            modifier = Modifier
                .align(Alignment.CenterVertically)
                .padding(vertical = 16.dp),
            style = bodyTextStyle(),
        )
        Spacer(modifier = Modifier.weight(1f))
        // Like the completed switch, this copies the observed options with only isShowingArchived
        // replaced.
        Switch(
            checked = options.isShowingArchived,
            onCheckedChange = { viewModel.updateOptions(options.copy(isShowingArchived = it)) },
            modifier = Modifier
                .align(Alignment.CenterVertically)
                .padding(vertical = 8.dp),
        )
    }
    // endregion
}

@Composable
fun SettingsBottomSheetFragment.LayoutSection(modifier: Modifier) {
    // This section reads the same options flow, so a layout change here also updates
    // FilterSection.
    val options by viewModel.options.observeAsState(ViewOptions())

    SectionHeader(modifier, stringResource(R.string.task_layout))
    // One single-shaped card holds a column for each layout.
    Row(
        modifier = modifier
            .listItemBackground(ListItemShape.single, sectionBackgroundColor()),
    ) {
        // Every ViewLayout entry gets an equal-width column in declaration order. A new entry
        // would also need a branch in the exhaustive when below, or the code stops compiling.
        ViewLayout.entries.forEach { layoutType ->
            val isSelected = layoutType == options.layout

            // Tapping a column stores that layout. Choosing LIST also makes the date filter row in
            // FilterSection expand.
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier
                    .weight(1f)
                    .clickable(onClick = { viewModel.updateOptions(options.copy(layout = layoutType)) })
                    .padding(vertical = 24.dp),
            ) {
                // The icon is tinted with the primary colour only for the selected layout, and the
                // secondary text colour otherwise.
                Image(
                    imageVector = ImageVector.vectorResource(
                        when (layoutType) {
                            ViewLayout.UPCOMING -> R.drawable.ic_layout_agenda
                            ViewLayout.LIST -> R.drawable.ic_layout_list
                            ViewLayout.BOARD -> R.drawable.ic_layout_board
                        },
                    ),
                    contentDescription = null,
                    colorFilter = ColorFilter.tint(
                        if (isSelected) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            secondaryTextColor()
                        }
                    ),
                    modifier = Modifier.size(72.dp),
                )

                // The selected label becomes a primary-coloured pill with onPrimary text. The top
                // padding sits outside the background, and the later padding insets the text 8 by
                // 4 dp inside the pill.
                Text(
                    text = stringResource(layoutType.labelRes),
                    fontFamily = appFontFamily,
                    fontWeight = FontWeight.Medium,
                    fontSize = 14.sp,
                    color = if (isSelected) {
                        MaterialTheme.colorScheme.onPrimary
                    } else {
                        secondaryTextColor()
                    },
                    modifier = Modifier
                        .padding(top = 6.dp)
                        .background(
                            if (isSelected) {
                                MaterialTheme.colorScheme.primary
                            } else {
                                Color.Transparent
                            },
                            CircleShape
                        )
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    maxLines = 1,
                )
            }
        }
    }
}

@Composable
fun SettingsBottomSheetFragment.ViewSection(modifier: Modifier) {
    // This section reads the same options state as the other sections.
    val options by viewModel.options.observeAsState(ViewOptions())

    // This section has one single-shaped row, a switch for upcoming classes.
    SectionHeader(modifier, stringResource(R.string.label_view))
    // region Show upcoming classes
    Row(
        modifier = modifier
            .padding(bottom = 2.dp)
            .listItemBackground(ListItemShape.single, sectionBackgroundColor())
            .padding(horizontal = 16.dp),
    ) {
        Text(
            text = stringResource(R.string.task_show_upcoming_classes),
            modifier = Modifier
                .align(Alignment.CenterVertically)
                .padding(vertical = 16.dp),
            style = bodyTextStyle(),
        )
        Spacer(modifier = Modifier.weight(1f))
        // This copies the options and replaces only isShowingLessons.
        Switch(
            checked = options.isShowingLessons,
            onCheckedChange = { viewModel.updateOptions(options.copy(isShowingLessons = it)) },
            modifier = Modifier
                .align(Alignment.CenterVertically)
                .padding(vertical = 8.dp),
        )
    }
    // endregion
}

@Composable
fun SettingsBottomSheetFragment.ResetButton(modifier: Modifier) {
    // A tap sends a fresh ViewOptions(), which puts the layout, filtering and every switch back to
    // their defaults at once. Every section then recomposes from that emission.
    Row(
        modifier = modifier
            .padding(bottom = 24.dp)
            .defaultMinSize(minHeight = 56.dp)
            .listItemBackground(ListItemShape.single, MaterialTheme.colorScheme.secondaryContainer)
            .clickable(onClick = { viewModel.updateOptions(ViewOptions()) })
            .padding(horizontal = 16.dp),
    ) {
        // The text is centred and coloured onSecondaryContainer so it contrasts with the
        // secondaryContainer card behind it.
        Text(
            text = stringResource(R.string.task_reset),
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 16.dp)
                .padding(end = 16.dp)
                .align(Alignment.CenterVertically),
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = bodyTextStyle().copy(color = MaterialTheme.colorScheme.onSecondaryContainer),
        )
    }
}

/**
 * The getter builds a new transition on each read. The + operator runs the fade and the vertical
 * expansion together, 300 ms each.
 */
private val sectionEnterTransition: EnterTransition
    get() = fadeIn(tween(300)) + expandVertically(tween(300))

/**
 * This mirrors the enter transition, fading out while shrinking vertically over the same 300 ms.
 */
private val sectionExitTransition: ExitTransition
    get() = fadeOut(tween(300)) + shrinkVertically(tween(300))

/** The rows' background: the sheet's card colour. */
@Composable
fun SettingsBottomSheetFragment.sectionBackgroundColor(): Color = colorCardCompose
