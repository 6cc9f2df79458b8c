/*
 * Provides shared section header and footer composables and text-style builders for account
 * screens, each taking its colors from the theme's composable color functions, so they can only be
 * called during composition. The footer color is secondaryTextColor imported a second time under
 * the footerTextColor alias.
 */
package app.account.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import theme.AppFonts
import theme.secondaryTextColor as footerTextColor
import theme.primaryTextColor
import theme.secondaryTextColor

@Composable
fun SectionFooter(modifier: Modifier = Modifier, text: String) {
    // The caller's modifier is applied to both the spacer and the text, so any size or padding it
    // carries affects both of them.
    Spacer(
        modifier = modifier.height(8.dp)
    )

    Text(
        text = text,
        modifier = modifier
            .fillMaxWidth()
            .padding(
                horizontal = 8.dp,
            ),
        color = footerTextColor(),
        style = MaterialTheme.typography.bodyMedium.copy(
            fontSize = 14.5.sp,
            lineHeight = 18.sp
        )
    )
}

@Composable
fun SectionHeader(modifier: Modifier = Modifier, text: String, textAlign: TextAlign? = null) {
    // The text is uppercased before display and gets 8dp padding on each side plus 8dp below,
    // which separates it from the section content.
    Text(
        text.uppercase(),
        modifier = modifier
            .padding(
                horizontal = 8.dp,
            )
            .padding(
                bottom = 8.dp,
            ),
        textAlign = textAlign,
        style = headerTextStyle()
    )
}

/**
 * Copies the secondary style and changes only the line height, to 20sp.
 */
@Composable
fun footerTextStyle() = secondaryTextStyle().copy(lineHeight = 20.sp)

@Composable
fun headerTextStyle() = TextStyle(
    color = secondaryTextColor(),
    fontFamily = AppFonts.productSansFamily,
    fontSize = 12.sp,
    fontWeight = FontWeight.Bold,
    letterSpacing = 0.5.sp
)

@Composable
fun primaryTextStyle() = TextStyle(
    color = primaryTextColor(),
    fontFamily = AppFonts.productSansFamily,
    fontSize = 16.sp,
    fontWeight = FontWeight.Medium
)

/**
 * Keeps every bodyMedium typography setting and replaces only the color with the theme's secondary
 * text color.
 */
@Composable
fun secondaryTextStyle() = MaterialTheme.typography.bodyMedium.copy(
    color = secondaryTextColor()
)
