/*
 * Compose building blocks for a shared timetable screen: a member list with owner-only controls, a
 * stack of invitation share buttons, a destructive action button and the row layout those
 * invitation buttons share. MembersView takes a map from member key to role plus optional
 * per-member details, puts owners first and gives each row a card shape by position so the rows
 * join into one grouped card. ShareView stacks four InvitationButton rows the same way, with the
 * first and last rows taking the end shapes. No state is kept here: every click goes to a caller
 * callback, and loading is inferred from missing details.
 */
package collab.timetable.views

import android.graphics.Color.parseColor
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.account.ui.primaryTextStyle
import app.account.ui.secondaryTextStyle
import zalbevik.android.gradehelper.R
import member.MemberInfo
import ui.card.CardPosition as Shapes
import ui.card.cardBackground

/**
 * Roles are compared as literal strings against "owner". memberInfo defaults to empty, so until
 * the caller supplies details every row shows the loading indicator instead of a name.
 */
@Composable
fun MembersView(
    modifier: Modifier = Modifier,
    members: Map<String, String>,
    backgroundColor: Color,
    onDeleteUserClick: (String) -> Unit,
    onInviteClick: () -> Unit,
    memberInfo: Map<String, MemberInfo> = emptyMap(),
    isOwner: Boolean,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Owners go first, and each group keeps the map's iteration order; for example {a:
        // "editor", b: "owner", c: "viewer"} gives [b, a, c].
        val keys = members.keys.filter { members[it] == "owner" } +
                members.keys.filter { members[it] != "owner" }
        for ((index, key) in keys.withIndex()) {
            // Both values are null when memberInfo has no entry for the key; a null name is what
            // puts the row into its loading state.
            val name = memberInfo[key]?.displayName
            val subtitle = memberInfo[key]?.subtitle
            val role = members[key]
            // Row 0 always takes the first shape. The last row takes the last shape only for
            // non-owners, because for owners the invite row below closes the group with
            // Shapes.Last. With a single member the first branch wins, so that row keeps the
            // first shape.
            val shape = when {
                index == 0 -> Shapes.First
                // keys only reorders members.keys, so this size equals the number of rows. For
                // three members seen by a non-owner, indices 0, 1 and 2 get First, Middle and
                // Last; seen by an owner they get First, Middle and Middle, and the invite row
                // takes Last.
                !isOwner && index == (members.keys.size - 1) -> Shapes.Last
                else -> Shapes.Middle
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 64.dp)
                    .cardBackground(shape, backgroundColor),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The 36dp box includes 5dp of inner padding on each side, so the drawn icon is
                // 26dp.
                Image(
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .size(36.dp)
                        .padding(5.dp),
                    imageVector = ImageVector.vectorResource(R.drawable.ic_account_circle),
                    colorFilter = ColorFilter.tint(color = MaterialTheme.colorScheme.primary),
                    contentDescription = null
                )
                // weight(1f) claims all width left over after the icons, which keeps the delete
                // button pinned to the row's end.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(vertical = 16.dp)
                        .padding(horizontal = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // An empty string is passed while loading; LoadingTextContent shows the
                    // spinner in its place.
                    LoadingTextContent(
                        text = name ?: "",
                        isLoading = name == null
                    )
                    // Text needs a non-null string; during the exit fade the content is still
                    // drawn, so it falls back to "" once subtitle turns null.
                    AnimatedVisibility(visible = subtitle != null) {
                        Text(
                            text = subtitle ?: "",
                            style = secondaryTextStyle()
                        )
                    }
                }
                // Only an owner sees delete buttons, and never on rows whose role is "owner". The
                // callback receives the members map key, not the display name.
                if (isOwner && role != "owner") {
                    val color = MaterialTheme.colorScheme.primary
                    // Clipping to a circle before clickable keeps the ripple round inside the 48dp
                    // touch target; the 12dp inner padding leaves a 24dp icon.
                    Image(
                        modifier = Modifier
                            .padding(end = 4.dp)
                            .size(48.dp)
                            .clip(CircleShape)
                            .clickable { onDeleteUserClick(key) }
                            .padding(12.dp),
                        imageVector = ImageVector.vectorResource(R.drawable.ic_delete_outline),
                        colorFilter = ColorFilter.tint(color),
                        contentDescription = null
                    )
                }
            }
        }
        // The invite row exists only for owners and always uses Shapes.Last, which is why the
        // member loop leaves the last-row shape to it.
        if (isOwner) {
            Row(
                modifier = Modifier
                    .padding(top = 0.dp)
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 60.dp)
                    .cardBackground(
                        Shapes.Last,
                        MaterialTheme.colorScheme.primaryContainer
                    )
                    .clickable { onInviteClick() },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .size(36.dp)
                        .padding(5.dp),
                    imageVector = ImageVector.vectorResource(R.drawable.ic_plus_circle),
                    colorFilter = ColorFilter.tint(color = MaterialTheme.colorScheme.onPrimaryContainer),
                    contentDescription = null
                )
                Text(
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 16.dp),
                    text = stringResource(R.string.collaborative_timetable_dialog_create_invitation_title),
                    style = primaryTextStyle()
                        .copy(color = MaterialTheme.colorScheme.onPrimaryContainer),
                )
            }
        }
    }
}

/**
 * The order is fixed: the WhatsApp row opens the group with Shapes.First, the chooser row closes
 * it with Shapes.Last, and the SMS and email rows keep InvitationButton's default Middle shape.
 * Each hex colour is parsed on every composition through Android's parseColor into an ARGB int.
 */
@Composable
fun ShareView(
    onWhatsAppInvitationClick: () -> Unit,
    onSMSInvitationClick: () -> Unit,
    onEmailInvitationClick: () -> Unit,
    onChooserInvitationClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start
    ) {
        InvitationButton(
            text = stringResource(R.string.collaborative_timetable_dialog_create_invitation_send_whatsapp),
            iconRes = R.drawable.ic_whatsapp,
            containerColor = Color(parseColor("#7ab871")),
            shape = Shapes.First,
            onClick = onWhatsAppInvitationClick
        )
        InvitationButton(
            text = stringResource(R.string.collaborative_timetable_dialog_create_invitation_send_sms),
            iconRes = R.drawable.ic_message_text,
            containerColor = Color(parseColor("#7ea8cd")),
            onClick = onSMSInvitationClick
        )
        InvitationButton(
            text = stringResource(R.string.collaborative_timetable_dialog_create_invitation_send_email),
            iconRes = R.drawable.ic_email,
            containerColor = Color(parseColor("#5581b0")),
            onClick = onEmailInvitationClick
        )
        InvitationButton(
            text = stringResource(R.string.collaborative_timetable_dialog_create_invitation_send_options),
            iconRes = R.drawable.ic_dots_horizontal_circle,
            containerColor = Color(parseColor("#48545a")),
            shape = Shapes.Last,
            onClick = onChooserInvitationClick
        )
    }
}

/**
 * The modifier has no default, so the caller must set the width. The shape defaults to Single, a
 * standalone card, and the colours come from the theme's error container pair.
 */
@Composable
fun DestructiveButton(
    modifier: Modifier,
    text: String,
    onClick: () -> Unit,
    shape: Shapes = Shapes.Single,
) {
    // The background and click area are applied before the horizontal padding, so the padding lies
    // inside the tappable card.
    Row(
        modifier = modifier
            .defaultMinSize(minHeight = 56.dp)
            .cardBackground(shape, MaterialTheme.colorScheme.errorContainer)
            .clickable { onClick() }
            .padding(horizontal = 16.dp),
    ) {
        // The text takes the remaining width, is centred and is cut to one line with an ellipsis,
        // so long labels never grow the button past its 56dp minimum height.
        Text(
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 16.dp)
                .padding(end = 16.dp)
                .align(Alignment.CenterVertically),
            text = text,
            style = primaryTextStyle().copy(color = MaterialTheme.colorScheme.onErrorContainer),
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * The default Middle shape fits a row inside a grouped stack. contentColor tints both the icon and
 * the label, and onClick defaults to doing nothing.
 */
@Composable
fun InvitationButton(
    modifier: Modifier = Modifier,
    text: String,
    iconRes: Int,
    containerColor: Color,
    contentColor: Color = Color.White,
    shape: Shapes = Shapes.Middle,
    onClick: () -> Unit = {},
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 60.dp)
            .cardBackground(shape, containerColor)
            .clickable { onClick() },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 6dp padding inside the 36dp box leaves a 24dp icon, slightly smaller than the
        // member-list icons.
        Image(
            modifier = Modifier
                .padding(start = 8.dp)
                .size(36.dp)
                .padding(6.dp),
            imageVector = ImageVector.vectorResource(iconRes),
            colorFilter = ColorFilter.tint(color = contentColor),
            contentDescription = null
        )
        Text(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 16.dp),
            text = text,
            style = primaryTextStyle().copy(color = contentColor),
        )
    }
}

/**
 * The spinner and the text share a Box aligned TopStart, so they overlap in the same spot and
 * cross-fade instead of shifting the layout when isLoading flips.
 */
@Composable
private fun LoadingTextContent(
    modifier: Modifier = Modifier,
    text: String,
    isLoading: Boolean,
) {
    Box(
        modifier = modifier.padding(end = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        AnimatedVisibility(
            visible = isLoading,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            // 15dp of padding around the 18dp spinner makes a 48dp block, which sets the row's
            // height while the name is loading.
            Image(
                modifier = Modifier
                    .padding(15.dp)
                    .size(18.dp),
                painter = painterResource(R.drawable.ic_loading),
                colorFilter = ColorFilter.tint(color = MaterialTheme.colorScheme.onSurface),
                contentDescription = null
            )
        }
        // The text side is given full width so that a long name wraps against the row's
        // weight-bounded column and not against the spinner's size.
        AnimatedVisibility(
            modifier = Modifier.fillMaxWidth(),
            visible = !isLoading,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            Text(
                modifier = Modifier.fillMaxWidth(),
                text = text,
                style = primaryTextStyle(),
            )
        }
    }
}
