/*
 * Builds the account screen's buttons in Compose, most of them drawn by RoundedIconButton: a
 * rounded, clickable box at least 56dp high with an optional leading icon and a centred one-line
 * label. The Apple, Google, sign-out and sync buttons are extension functions on AccountActivity,
 * so the Google and Apple ones can use its buttonBackgroundColor() and take the primary text
 * colour from the theme attribute. PrimaryAccountButton and SecondaryAccountButton make those two
 * full width and route their clicks. The sign-out button draws its own Row on the app's standard
 * shape instead.
 */
package app.account.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.settings.AccountActivity

import shape.AppShape
import shape.shapedBackground

import theme.rippleColor

import app.livedata.ThemeAttributes

/**
 * Reads the text colour from the colorTextPrimary attribute of the current Context and the
 * background from the activity's buttonBackgroundColor(), wrapping each value in Color, so the
 * button matches the activity's theme rather than the Material colour scheme.
 */
@Composable
fun AccountActivity.AppleSignInButton(
    onClick: () -> Unit,
    modifier: Modifier
) {
    RoundedIconButton(
        text = stringResource(R.string.account_sign_in_with_apple),
        onClick = onClick,
        modifier = modifier,
        textColor = Color(
            ThemeAttributes.resolveAttributeData(
                LocalContext.current,
                R.attr.colorTextPrimary
            )
        ),
        backgroundColor = Color(buttonBackgroundColor()),
        iconRes = R.drawable.ic_apple,
        // The Apple logo follows the system theme
        iconTint = when (isSystemInDarkTheme()) {
            // The chosen colour reaches the Image as ColorFilter.tint, whose default SrcIn blend
            // repaints every opaque pixel of the drawable in that single colour.
            true -> Color.White
            else -> Color.Black
        }
    )
}

/**
 * No iconTint is passed, so colorFilter stays null and the Google drawable keeps its own colours.
 */
@Composable
fun AccountActivity.GoogleSignInButton(
    onClick: () -> Unit,
    modifier: Modifier
) {
    RoundedIconButton(
        text = stringResource(R.string.account_sign_in_with_google),
        onClick = onClick,
        modifier = modifier,
        textColor = Color(
            ThemeAttributes.resolveAttributeData(
                LocalContext.current,
                R.attr.colorTextPrimary
            )
        ),
        backgroundColor = Color(buttonBackgroundColor()),
        iconRes = R.drawable.ic_google
    )
}

/**
 * Callers choose how the box is sized through modifier; the text colour falls back to Gray when
 * textColor is null, and the icon is left untinted when iconTint is null.
 */
@Composable
fun RoundedIconButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    textColor: Color? = null,
    backgroundColor: Color = Color.Unspecified,
    borderColor: Color = Color.Unspecified,
    @DrawableRes iconRes: Int? = null,
    iconTint: Color? = null
) {
    // The caller's modifier comes first, so its size and width apply outside the decoration. Clip
    // comes before clickable, so the ripple stays inside the 12dp corners. heightIn sets only a
    // floor, so the box can grow past 56dp but never shrink below it.
    Box(
        modifier = modifier
            .heightIn(min = 56.dp)
            .border(1.dp, borderColor, RoundedCornerShape(12.dp))
            .background(backgroundColor, RoundedCornerShape(12.dp))
            .clip(RoundedCornerShape(12.dp))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = ripple(color = rippleColor()),
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        // The icon sits at CenterStart with 16dp start padding and a 24dp size, so it spans 16dp
        // to 40dp from the left edge.
        if (iconRes != null) {
            Image(
                imageVector = ImageVector.vectorResource(iconRes),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(
                        start = 16.dp
                    )
                    .size(24.dp),
                colorFilter = iconTint?.let { ColorFilter.tint(it) }
            )
        }
        // Explicit fontSize and color passed to Text take precedence over the same values in
        // bodyLarge, so only the style's other properties apply.
        MaterialTheme.typography.bodyLarge.let {
            // The 40dp horizontal padding on both sides keeps the label clear of the icon's
            // 16–40dp span, and keeps it centred on the whole box rather than on the space left of
            // the icon.
            Text(
                text = text,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 40.dp),
                color = textColor ?: Color.Gray,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = it,
            )
        }
    }
}

/**
 * The 24dp bottom padding comes before the background and the clickable, so it is blank space
 * outside both the shape and the touch area.
 */
@Composable
fun AccountActivity.SignOutButton(
    modifier: Modifier,
    onClick: () -> Unit
) {
    modifier
        .padding(bottom = 24.dp)
        .defaultMinSize(minHeight = 56.dp)
        .shapedBackground(
            AppShape.standard(),
            MaterialTheme.colorScheme.secondaryContainer
        )
        .clickable(onClick = onClick)
        .let {
            // The Row's own 16dp horizontal padding plus the text's extra 16dp end padding leave
            // the label inset 16dp on the left and 32dp on the right.
            Row(
                modifier = it
                    .padding(
                        horizontal = 16.dp
                    ),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                // align(CenterVertically) overrides the Row's Top alignment for this Text, and
                // weight(1f) lets it take the width the Row has left.
                Text(
                    modifier = Modifier
                        .weight(1f)
                        .padding(
                            vertical = 16.dp
                        )
                        .padding(
                            end = 16.dp
                        )
                        .align(Alignment.CenterVertically),
                    text = stringResource(R.string.label_sign_out),
                    style = primaryTextStyle().copy(
                        color = MaterialTheme.colorScheme.onSecondaryContainer,
                    ),
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
}

/** Signs in with Google; [onBack] runs when the user leaves Google's account picker. */
@Composable
fun PrimaryAccountButton(
    account: AccountActivity,
    onBack: () -> Unit,
    modifier: Modifier
) {
    // The caller's onBack becomes the onCancelled callback of signInWithGoogle, and fillMaxWidth
    // is added after the caller's modifier.
    account.GoogleSignInButton(
        onClick = { account.signInWithGoogle(onCancelled = onBack) },
        modifier = modifier.fillMaxWidth()
    )
}

/** Signs in with Apple, whose sign-in service isn't offered here: it only refreshes the screen. */
@Composable
fun SecondaryAccountButton(
    account: AccountActivity,
    onRefresh: () -> Unit,
    modifier: Modifier
) {
    account.AppleSignInButton(
        onClick = onRefresh,
        modifier = modifier.fillMaxWidth()
    )
}

/** Syncs the purchases of the store account with this account. */
@Composable
fun AccountActivity.SyncAccountButton(
    modifier: Modifier,
    onClick: () -> Unit
) {
    // Takes its colours from the Material colour scheme instead of a theme attribute and has no
    // icon, so the label is centred across the full width.
    RoundedIconButton(
        text = stringResource(R.string.account_sync_button),
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        textColor = MaterialTheme.colorScheme.onSecondaryContainer,
        backgroundColor = MaterialTheme.colorScheme.secondaryContainer
    )
}
