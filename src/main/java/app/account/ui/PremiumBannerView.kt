/*
 * Renders a rounded promotional card with a white title, a slightly faded message and a full-width
 * white button whose label is cut out of the button fill so the card color shows through the
 * letters. PremiumBannerView chooses the card color from the system dark-theme flag and hands the
 * caller's click handler unchanged to TryFreeButton. The button has an empty content slot and zero
 * content padding; its label is measured and painted by a draw modifier after the button itself is
 * drawn.
 */
package app.account.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import zalbevik.android.gradehelper.R
import theme.AppFonts

@Composable
fun PremiumBannerView(modifier: Modifier, onClick: () -> Unit) {
    // Dark theme uses the surface color and light theme uses primary, while the text stays white
    // in both cases.
    val bannerColor = if (isSystemInDarkTheme()) {
        MaterialTheme.colorScheme.surface
    } else {
        MaterialTheme.colorScheme.primary
    }
    // Background comes before padding in the chain, so the rounded fill spans the full area and
    // the 24dp inset only moves the children inward.
    Column(
        modifier = modifier
            .background(
                color = bannerColor,
                shape = RoundedCornerShape(24.dp)
            )
            .padding(24.dp)
    ) {
        Text(
            text = stringResource(R.string.premium_banner_title),
            color = Color.White,
            style = MaterialTheme.typography.bodyLarge,
            fontSize = 19.sp,
            fontFamily = AppFonts.productSansFamily,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.fillMaxWidth()
        )

        Spacer(modifier = Modifier.height(8.dp))

        // The message is drawn at 90% opacity so it reads as secondary to the bold title.
        Text(
            text = stringResource(R.string.premium_banner_message),
            color = Color.White,
            style = MaterialTheme.typography.bodyMedium,
            fontSize = 16.sp,
            lineHeight = 21.sp,
            modifier = Modifier
                .fillMaxWidth()
                .alpha(0.9f)
        )

        Spacer(modifier = Modifier.height(20.dp))

        TryFreeButton(onClick = onClick)

    }
}

@Composable
private fun TryFreeButton(onClick: () -> Unit) {
    // The measurer is remembered so the same instance is reused across recompositions.
    val textMeasurer = rememberTextMeasurer()
    val label = stringResource(R.string.billing_try_free)
    // The label is not placed in the content slot; the drawWithCache block below paints it.
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            // Offscreen layer so the blended label cuts through the button fill
            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
            .drawWithCache {
                onDrawWithContent {
                    val style = TextStyle(
                        fontFamily = AppFonts.productSansFamily,
                        fontWeight = FontWeight.Bold,
                        fontSize = 16.sp
                    )
                    // The style and the measurement are rebuilt on each draw pass inside
                    // onDrawWithContent, not once in the cache scope.
                    val layout = textMeasurer.measure(label, style)
                    // The button fill has to be drawn first, because DstOut can only erase pixels
                    // that already exist in the offscreen layer.
                    drawContent()
                    // DstOut clears the layer wherever the glyphs fall, leaving transparent
                    // letters. Centering example: a 300px-wide button with a 120px label gives a
                    // left edge of (300 - 120) / 2 = 90.
                    drawText(
                        textLayoutResult = layout,
                        topLeft = Offset(
                            (size.width - layout.size.width) / 2,
                            (size.height - layout.size.height) / 2
                        ),
                        blendMode = BlendMode.DstOut
                    )
                }
            },
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.White
        ),
        contentPadding = PaddingValues(0.dp)
    ) {}
}
