/*
 * Builds the Compose rows of the timetable settings screen: a timetable list closed by insert
 * buttons, a group of switches and preference rows, a calendar group, and a layout picker. Each
 * section reads its values from TimetableSettingsViewModel by observing LiveData or a StateFlow,
 * so rows recompose when those values change. Switches and layout choices write back through the
 * model's setters, while the other taps go to callbacks supplied by the caller. Rows in a group
 * are separated by 2dp spacers and drawn with cardBackground. The CardPosition passed to it marks
 * where each row sits, so consecutive rows read as one card.
 */
package app.account.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.with
import androidx.compose.foundation.Image
import androidx.compose.foundation.background as shapedBackground
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Timetable

import app.viewmodel.TimetableSettingsViewModel
import app.viewmodel.TimetableSettingsViewModel.TimetableLayout

import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

import ui.card.CardPosition as ItemPosition
import ui.card.cardBackground as background

import settings.AppSettings

import theme.AppFonts.productSansFamily as appFontFamily
import theme.rippleColor
import theme.secondaryTextColor as textColorSecondary

/**
 * Lists planner timetables, then collaborative ones, with the selected one first. Two insert
 * buttons, a timetable and a shared one, close the group. Selecting a row and opening its options
 * report the timetable to the caller.
 */
@Composable
fun TimetableListSection(
    modifier: Modifier = Modifier,
    sectionBackgroundColor: Color,
    model: TimetableSettingsViewModel,
    onTimetableSelectClick: (Timetable) -> Unit,
    onTimetableOptionsClick: (Timetable) -> Unit,
    onTimetableAddClick: () -> Unit,
    onCollaborativeTimetableAddClick: () -> Unit,
) {
    // Planner timetables come from LiveData. A null value before the first emission is treated as
    // an empty list.
    val timetables = model.plannerTimetable.observeAsState().value ?: emptyList()
    // Collaborative timetables come from a StateFlow, so they are read with collectAsState. The
    // value is nullable and is defaulted where it is used below.
    val activeTimetables = model.collaborativeTimetables.collectAsState().value
    // Id of the selected timetable. While it is null, no row matches, so none is shown as selected
    // or moved to the front.
    val selectedTimetableId = model.timetableLive.observeAsState().value

    // The selected timetable is moved to the top of the list
    val list = timetables.plus(activeTimetables ?: emptyList()).toMutableList()
        .apply {
            // The search runs over the merged list, so a selected collaborative timetable is moved
            // to the front as well. Only the first match moves; a later item with the same id
            // stays where it is.
            val selected = firstOrNull { it.id == selectedTimetableId }
            if (selected != null) {
                // Removing before inserting keeps the list size unchanged. For example, [A, B, C]
                // with B selected becomes [A, C] and then [B, A, C].
                remove(selected)
                add(0, selected)
            }
        }
    // Emptiness decides whether the Column is emitted at all. It also decides the position and top
    // padding of the first insert button below.
    val isShowingList = list.isNotEmpty()
    if (isShowingList) {
        // spacedBy puts the 2dp gaps only between rows, not after the last one, so the insert
        // button below adds its own top padding to keep the spacing even.
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Rows only ever get TOP or MIDDLE, never BOTTOM. The insert buttons below always
            // close the group. With one timetable, that row is TOP and the shared add is BOTTOM.
            list.forEachIndexed { index, timetableItem ->
                TimetableItem(
                    timetable = timetableItem,
                    isSelected = timetableItem.id == selectedTimetableId,
                    isActive = activeTimetables?.contains(timetableItem) == true,
                    backgroundColor = sectionBackgroundColor,
                    onClick = onTimetableSelectClick,
                    onOptionsClick = onTimetableOptionsClick,
                    position = if (index == 0) ItemPosition.First else ItemPosition.Middle,
                )
            }
        }
    }
    // Always shown, even with no timetables. Then the local add opens the group as TOP with no
    // top gap. Otherwise its 2dp top padding matches the 2dp spacing between list rows.
    TimetableInsertButton(
        modifier = modifier
            .padding(top = if (isShowingList) 2.dp else 0.dp),
        text = stringResource(R.string.timetable_settings_add_timetable),
        position = if (isShowingList) ItemPosition.Middle else ItemPosition.First,
        onClick = { onTimetableAddClick() },
    )
    // The shared add always sits under the local add, so it always takes the Last position and a
    // 2dp top gap.
    TimetableInsertButton(
        modifier = modifier.padding(top = 2.dp),
        text = stringResource(R.string.timetable_settings_add_shared_timetable),
        position = ItemPosition.Last,
        onClick = { onCollaborativeTimetableAddClick() },
    )
}

/**
 * Draws one timetable row: a selection check icon, the name, a shared marker for collaborative
 * timetables, and an options button. Tapping the row passes the timetable to onClick, and tapping
 * the dots passes it to onOptionsClick. The only caller passes First or Middle, so the Single
 * default is not used here.
 */
@OptIn(ExperimentalAnimationApi::class)
@Composable
private fun TimetableItem(
    timetable: Timetable,
    isSelected: Boolean,
    isActive: Boolean,
    backgroundColor: Color,
    onClick: (Timetable) -> Unit,
    onOptionsClick: (Timetable) -> Unit,
    position: ItemPosition = ItemPosition.Single,
) {
    // The whole row is clickable for selection. The options icon has its own clickable further in,
    // so a tap on it is handled there rather than by the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 60.dp)
            .background(
                color = backgroundColor,
                position = position,
            )
            .clickable { onClick(timetable) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The target tint is primary for the selected row and the secondary text color otherwise.
        val colorIconTarget =
            if (isSelected) MaterialTheme.colorScheme.primary
            else textColorSecondary()
        // When selection changes, the tint moves between the two colors over 300ms instead of
        // switching at once.
        val colorIcon = animateColorAsState(colorIconTarget, animationSpec = tween(300), label = "color")
        // AnimatedContent cross-fades between the filled and the empty circle drawables as the
        // selection flips, while the tint animates alongside. The 36dp box with 6dp inner padding
        // leaves 36 − 2×6 = 24dp for the icon itself.
        AnimatedContent(
            targetState = if (isSelected) R.drawable.ic_circle_check_fill else R.drawable.ic_circle_nocheck,
            transitionSpec = {
                fadeIn().with(fadeOut())
            },
            label = "image",
        ) { iconRes ->
            Image(
                imageVector = ImageVector.vectorResource(id = iconRes),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 8.dp)
                    .size(36.dp)
                    .clip(shape = CircleShape)
                    .padding(6.dp),
                colorFilter = ColorFilter.tint(colorIcon.value),
            )
        }
        // weight(1f) gives the name all the width the icons leave, which pushes the shared marker
        // and the options button to the end. A null name shows as empty text.
        Text(
            text = timetable.name.orEmpty(),
            modifier = Modifier
                .padding(horizontal = 8.dp, vertical = 16.dp)
                .weight(1f),
            style = primaryTextStyle(),
        )
        // The marker appears only when the timetable is found in the collaborative list.
        if (isActive) {
            Image(
                imageVector = ImageVector.vectorResource(id = R.drawable.ic_account_multiple_outline),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 4.dp, end = 4.dp)
                    .size(18.dp),
                colorFilter = ColorFilter.tint(textColorSecondary()),
            )
        }
        // A 48dp box with 12dp inner padding gives a 24dp icon inside a 48dp tap target. Clipping
        // before clickable keeps the ripple inside the circle.
        Image(
            imageVector = ImageVector.vectorResource(id = R.drawable.ic_dots_vertical_grey600_24dp),
            contentDescription = null,
            modifier = Modifier
                .padding(end = 4.dp)
                .size(48.dp)
                .clip(CircleShape)
                .clickable { onOptionsClick(timetable) }
                .padding(12.dp),
            colorFilter = ColorFilter.tint(textColorSecondary()),
        )
    }
}

/**
 * Shows two card groups. The first holds three switches (classrooms, Saturday, Sunday) that write
 * straight to the model. The second holds three preference rows that only invoke the callbacks and
 * show the current value under their titles.
 */
@Composable
fun TimetableSection(
    modifier: Modifier = Modifier,
    model: TimetableSettingsViewModel,
    sectionBackgroundColor: Color,
    onDefaultStartTimePreferenceClick: () -> Unit,
    onDefaultDurationPreferenceClick: () -> Unit,
    onRotationSchedulePreferenceClick: () -> Unit,
) {
    // These initial values are shown until each LiveData emits. The switches start on, and the
    // start time starts at AppSettings.defaultStartTime().
    val showClassrooms = model.showLocationLive.observeAsState(initial = true).value
    val isSaturdayEnabledState = model.saturdayEnabledLive.observeAsState(initial = true).value
    val isSundayEnabledState = model.sundayEnabledLive.observeAsState(initial = true).value
    val defaultStartTimeState = model.defaultStartTimeLive.observeAsState(AppSettings.defaultStartTime()).value
    // Until the LiveData emits, the duration starts at 60, the number later passed to the
    // format_minutes string.
    val defaultDurationState = model.defaultDurationLive.observeAsState(60).value
    // This one has no initial value. A null falls back to RotationSchedule.getDefault() when the
    // label is chosen below.
    val rotationScheduleState = model.rotationScheduleLive.observeAsState().value

    // First of three switch rows. With the 2dp spacers between them and the First, Middle and Last
    // positions, the three rows form one group.
    Row(
        modifier = modifier
            .background(
                color = sectionBackgroundColor,
                position = ItemPosition.First,
            )
            .padding(horizontal = 16.dp),
    ) {
        Text(
            text = stringResource(id = R.string.settings_timetable_show_classrooms),
            modifier = Modifier
                .align(Alignment.CenterVertically)
                .padding(
                    vertical = 16.dp,
                ),
            style = primaryTextStyle(),
        )
        // The weighted spacer pushes the switch to the right edge whatever the length of the
        // label.
        Spacer(modifier = Modifier.weight(1F))
        // The switch shows only the observed value and calls setShowLocation. It changes state on
        // screen once the LiveData emits the new value.
        Switch(
            checked = showClassrooms,
            onCheckedChange = {
                model.setShowLocation(it)
            },
            modifier = Modifier
                .align(Alignment.CenterVertically)
                .padding(vertical = 8.dp),
        )
    }
    Spacer(modifier = Modifier.height(2.dp))
    Row(
        modifier = modifier
            .background(
                color = sectionBackgroundColor,
                position = ItemPosition.Middle,
            )
            .padding(horizontal = 16.dp),
    ) {
        Text(
            text = stringResource(id = R.string.settings_activity_enable_saturday),
            modifier = Modifier
                .align(Alignment.CenterVertically)
                .padding(
                    vertical = 16.dp,
                ),
            style = primaryTextStyle(),
        )
        Spacer(modifier = Modifier.weight(1F))
        Switch(
            checked = isSaturdayEnabledState,
            onCheckedChange = {
                model.setSaturdayEnabled(it)
            },
            modifier = Modifier
                .align(Alignment.CenterVertically)
                .padding(vertical = 8.dp),
        )
    }
    Spacer(modifier = Modifier.height(2.dp))
    Row(
        modifier = modifier
            .background(
                color = sectionBackgroundColor,
                position = ItemPosition.Last,
            )
            .padding(horizontal = 16.dp),
    ) {
        Text(
            text = stringResource(id = R.string.settings_activity_enable_sunday),
            modifier = Modifier
                .align(Alignment.CenterVertically)
                .padding(
                    vertical = 16.dp,
                ),
            style = primaryTextStyle(),
        )
        Spacer(modifier = Modifier.weight(1F))
        Switch(
            checked = isSundayEnabledState,
            onCheckedChange = {
                model.setSundayEnabled(it)
            },
            modifier = Modifier
                .align(Alignment.CenterVertically)
                .padding(vertical = 8.dp),
        )
    }
    // This 16dp gap is larger than the 2dp gaps inside a group, so it separates the switch group
    // from the preference group. The preference group starts again at First.
    Spacer(modifier = Modifier.height(16.dp))
    // The whole row is clickable with a ripple in the app's ripple color. The interaction source
    // is remembered so it survives recomposition.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(
                color = sectionBackgroundColor,
                position = ItemPosition.First,
            )
            .clickable(
                indication = ripple(color = rippleColor()),
                interactionSource = remember { MutableInteractionSource() },
                onClick = onDefaultStartTimePreferenceClick,
            )
            .padding(horizontal = 16.dp),
    ) {
        Column(
            modifier = Modifier
                .align(Alignment.CenterVertically)
                .padding(vertical = 16.dp),
        ) {
            Text(
                text = stringResource(R.string.settings_timetable_default_start_time),
                modifier = Modifier.align(Alignment.Start),
                style = primaryTextStyle(),
            )
            Spacer(modifier = Modifier.height(4.dp))
            // Formats the start time in the short localized time style of the default locale. For
            // example, an 8:00 start shows as 8:00 AM in a US English locale.
            Text(
                text = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).format(defaultStartTimeState),
                modifier = Modifier.align(Alignment.Start),
                style = secondaryTextStyle(),
            )
        }
    }
    Spacer(modifier = Modifier.height(2.dp))
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(
                color = sectionBackgroundColor,
                position = ItemPosition.Middle,
            )
            .clickable(
                indication = ripple(color = rippleColor()),
                interactionSource = remember { MutableInteractionSource() },
                onClick = onDefaultDurationPreferenceClick,
            )
            .padding(horizontal = 16.dp),
    ) {
        Column(
            modifier = Modifier
                .align(Alignment.CenterVertically)
                .padding(vertical = 16.dp),
        ) {
            Text(
                text = stringResource(R.string.settings_timetable_default_duration),
                modifier = Modifier.align(Alignment.Start),
                style = primaryTextStyle(),
            )
            Spacer(modifier = Modifier.height(4.dp))
            // The observed duration fills the placeholder of the format_minutes string.
            Text(
                text = stringResource(R.string.format_minutes, defaultDurationState),
                modifier = Modifier.align(Alignment.Start),
                style = secondaryTextStyle(),
            )
        }
    }
    Spacer(modifier = Modifier.height(2.dp))
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(
                color = sectionBackgroundColor,
                position = ItemPosition.Last,
            )
            .clickable(
                indication = ripple(color = rippleColor()),
                interactionSource = remember { MutableInteractionSource() },
                onClick = onRotationSchedulePreferenceClick,
            )
            .padding(horizontal = 16.dp),
    ) {
        Column(
            modifier = Modifier
                .align(Alignment.CenterVertically)
                .padding(vertical = 16.dp),
        ) {
            Text(
                text = stringResource(id = R.string.settings_timetable_rotation_schedule),
                modifier = Modifier.align(Alignment.Start),
                style = primaryTextStyle(),
            )
            Spacer(modifier = Modifier.height(4.dp))
            // The label comes from the labelRes carried by each RotationSchedule value, using the
            // default schedule while none has been observed.
            Text(
                text = stringResource(
                    id = (rotationScheduleState ?: AppSettings.RotationSchedule.getDefault()).labelRes
                ),
                modifier = Modifier.align(Alignment.Start),
                style = secondaryTextStyle(),
            )
        }
    }
}

/**
 * Shows a calendar header and a two-row group. The holidays row only reports its tap, while the
 * first-day-of-week row also shows the current choice read from startOfWeekLive.
 */
@Composable
fun CalendarSection(
    modifier: Modifier,
    model: TimetableSettingsViewModel,
    sectionBackgroundColor: Color,
    onFirstDayOfWeekPreferenceClick: () -> Unit,
    onHolidaysPreferenceClick: () -> Unit,
) {
    // Starts at 0 until the LiveData emits, and the mapping below shows 0 as automatic.
    val firstDayOfWeekState = model.startOfWeekLive.observeAsState(0).value

    SectionHeader(
        modifier = modifier,
        text = stringResource(id = R.string.drawer_calendar),
    )
    // The row is at least 60dp tall, and verticalAlignment centers the title and the chevron
    // within it.
    Row(
        modifier = modifier
            .defaultMinSize(minHeight = 60.dp)
            .background(
                color = sectionBackgroundColor,
                position = ItemPosition.First,
            )
            .clickable(
                indication = ripple(color = rippleColor()),
                interactionSource = remember { MutableInteractionSource() },
                onClick = onHolidaysPreferenceClick,
            )
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted title pushes the chevron to the right edge.
        Text(
            text = stringResource(id = R.string.label_holidays),
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 16.dp),
            style = primaryTextStyle(),
        )
        Image(
            imageVector = ImageVector.vectorResource(id = R.drawable.ic_chevron_right_grey600_24dp),
            contentDescription = null,
            colorFilter = ColorFilter.tint(textColorSecondary()),
        )
    }
    Spacer(modifier = Modifier.height(2.dp))
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(
                color = sectionBackgroundColor,
                position = ItemPosition.Last,
            )
            .clickable(
                indication = ripple(color = rippleColor()),
                interactionSource = remember { MutableInteractionSource() },
                onClick = onFirstDayOfWeekPreferenceClick,
            )
            .padding(horizontal = 16.dp),
    ) {
        Column(
            modifier = Modifier
                .align(Alignment.CenterVertically)
                .padding(vertical = 16.dp),
        ) {
            Text(
                text = stringResource(id = R.string.settings_timetable_start_of_week),
                modifier = Modifier.align(Alignment.Start),
                style = primaryTextStyle(),
            )
            Spacer(modifier = Modifier.height(4.dp))
            // Only two values have their own labels: 1 shows Monday and 2 shows Sunday. 0 and any
            // other value show Automatic.
            val firstDayRes = when (firstDayOfWeekState) {
                1 -> R.string.label_monday
                2 -> R.string.label_sunday
                else -> R.string.label_automatic
            }
            Text(
                text = stringResource(id = firstDayRes),
                modifier = Modifier.align(Alignment.Start),
                style = secondaryTextStyle(),
            )
        }
    }
}

/**
 * Shows a single card with one column per layout choice, each with a large icon and a pill-shaped
 * label. Tapping a column calls setLayout. The highlight follows layoutLive, so it moves only once
 * the model emits the new layout.
 */
@Composable
fun LayoutSection(
    modifier: Modifier,
    sectionBackgroundColor: Color,
    model: TimetableSettingsViewModel,
) {
    // Null before the first emission, in which case neither choice is highlighted.
    val layout = model.layoutLive.observeAsState().value

    SectionHeader(
        modifier = modifier,
        text = stringResource(id = R.string.task_layout),
    )
    Row(
        modifier = modifier
            .background(
                color = sectionBackgroundColor,
                position = ItemPosition.Single,
            ),
    ) {
        // The order is fixed, with week on the left and day on the right. Each column takes
        // weight(1f), so they split the width equally.
        listOf(
            TimetableLayout.WEEK,
            TimetableLayout.DAY,
        ).forEach {
            // A choice is highlighted by comparing it with the observed layout.
            val selected = it == layout
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable { model.setLayout(it) }
                    .padding(vertical = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The when is used as a value and has no else branch, so it must cover every
                // layout. A new TimetableLayout value needs its icon added here before this
                // compiles.
                val iconRes: Int = when (it) {
                    TimetableLayout.WEEK -> R.drawable.ic_layout_weekly
                    TimetableLayout.DAY -> R.drawable.ic_layout_day
                }
                val bitmap = ImageVector.vectorResource(id = iconRes)
                // The icon is tinted primary when selected and the secondary text color otherwise,
                // matching the list's check icons.
                Image(
                    imageVector = bitmap,
                    contentDescription = null,
                    modifier = Modifier
                        .size(72.dp),
                    colorFilter = ColorFilter.tint(
                        if (selected) MaterialTheme.colorScheme.primary else textColorSecondary()
                    ),
                )
                // A selected label draws onPrimary text on a primary circle-shaped background. The
                // 6dp top padding sits outside that background, and the 8dp by 4dp padding inside
                // it forms the pill. An unselected label has a transparent background and
                // secondary text.
                Text(
                    text = stringResource(id = it.labelRes),
                    fontFamily = appFontFamily,
                    fontWeight = FontWeight.Medium,
                    fontSize = 14.sp,
                    color = if (selected) MaterialTheme.colorScheme.onPrimary else textColorSecondary(),
                    modifier = Modifier
                        .padding(top = 6.dp)
                        .shapedBackground(
                            color = if (selected) MaterialTheme.colorScheme.primary else Color.Transparent,
                            shape = CircleShape,
                        )
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Draws a primaryContainer row with a plus icon and a label, and the whole row is clickable. The
 * caller chooses the position so the button joins the group above or opens a new one.
 */
@Composable
private fun TimetableInsertButton(
    modifier: Modifier = Modifier,
    text: String,
    position: ItemPosition,
    onClick: () -> Unit
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 60.dp)
            .background(
                color = MaterialTheme.colorScheme.primaryContainer,
                position = position,
            )
            .clickable { onClick() },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 36dp box with 5dp inner padding draws the plus icon at 26dp, tinted
        // onPrimaryContainer.
        Image(
            imageVector = ImageVector.vectorResource(id = R.drawable.ic_plus_circle),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 8.dp)
                .size(36.dp)
                .padding(5.dp),
            colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.onPrimaryContainer),
        )
        // padding(8.dp, 16.dp) means 8dp horizontally and 16dp vertically. The text color is
        // replaced with onPrimaryContainer so it contrasts with the container background.
        Text(
            text = text,
            modifier = Modifier.padding(8.dp, 16.dp),
            style = primaryTextStyle().copy(
                color = MaterialTheme.colorScheme.onPrimaryContainer,
            )
        )
    }
}
