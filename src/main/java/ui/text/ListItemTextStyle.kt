package ui.text

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import theme.AppFonts

/** The text of a list row: the theme's body text in the app's font. */
@Composable
fun listItemTextStyle(): TextStyle = MaterialTheme.typography.bodyLarge.copy(fontFamily = AppFonts.productSansFamily)
