/*
 * Helpers for the Glance home-screen widgets: a theme wrapper over GlanceTheme, a rounded
 * full-size background modifier that both container composables start from, and a text composable
 * that draws a given typeface into a bitmap shown as an image. Colours are read from the Glance
 * theme during composition.
 */
package app.widgets.common

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.util.TypedValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.appwidget.appWidgetBackground
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.color.ColorProviders
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import androidx.glance.unit.ColorProvider
import kotlin.math.ceil

/** The home-screen widgets' colours: Glance's theme, whose roles follow the system's day and night. */
object WidgetTheme {
    /**
     * Read inside composition, so it picks up the colours of the nearest enclosing GlanceTheme.
     */
    val colors: ColorProviders
        @Composable get() = GlanceTheme.colors

    @Composable
    operator fun invoke(content: @Composable () -> Unit) = ProvideWidgetTheme(content)
}

@Composable
fun ProvideWidgetTheme(content: @Composable () -> Unit) {
    GlanceTheme(content = content)
}

fun GlanceModifier.widgetCornerRadius(): GlanceModifier = cornerRadius(16.dp)

/** The widget's full-size background, rounded, with the given inner padding. */
@Composable
fun widgetBackgroundModifier(horizontal: Dp, vertical: Dp): GlanceModifier =
    GlanceModifier.fillMaxSize()
        .appWidgetBackground()
        .background(WidgetTheme.colors.background)
        .widgetCornerRadius()
        .padding(horizontal = horizontal, vertical = vertical)

@Composable
fun WidgetBox(
    modifier: GlanceModifier = GlanceModifier,
    contentAlignment: Alignment = Alignment.TopStart,
    content: @Composable () -> Unit,
) {
    // The background comes first with zero padding, and the caller's modifier is appended after
    // it.
    Box(modifier = widgetBackgroundModifier(0.dp, 0.dp).then(modifier), contentAlignment = contentAlignment, content = content)
}

@Composable
fun AppWidgetColumn(
    verticalAlignment: Alignment.Vertical,
    horizontalAlignment: Alignment.Horizontal,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Fixed 16 dp horizontal and 12 dp vertical padding; unlike WidgetBox, no caller modifier is
    // taken.
    Column(
        modifier = widgetBackgroundModifier(16.dp, 12.dp),
        verticalAlignment = verticalAlignment,
        horizontalAlignment = horizontalAlignment,
        content = content
    )
}

@Composable
fun stringResource(id: Int): String = LocalContext.current.getString(id)

/**
 * Text in the app's own typeface. A widget can't set a font on its text views, so the text is laid
 * out and drawn into a bitmap (at most maxWidth px wide, ellipsized after maxLines) and shown as an
 * image that carries the text as its description.
 */
@Composable
fun CustomFontText(
    modifier: GlanceModifier = GlanceModifier,
    text: String,
    color: ColorProvider,
    backgroundColor: ColorProvider? = null,
    fontSize: Int,
    typeface: Typeface,
    maxWidth: Int? = null,
    maxLines: Int = Int.MAX_VALUE,
    strikethrough: Boolean = false,
) {
    val context = LocalContext.current
    val paint = TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply {
        this.typeface = typeface
        // fontSize is taken as sp and turned into pixels with the display metrics, e.g. 14 sp at
        // density 2 and font scale 1 gives 28 px.
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSize.toFloat(), context.resources.displayMetrics)
        // The ColorProvider is resolved once here, so the bitmap holds one fixed ARGB colour for
        // the current context.
        this.color = color.getColor(context).toArgb()
        isStrikeThruText = strikethrough
    }
    // The widest line, measured line by line and rounded up; e.g. lines of 40.2 px and 55.1 px
    // give 56.
    val textWidth = ceil(text.lines().maxOf { paint.measureText(it) }).toInt()
    // Capped at maxWidth, and at least 1 px because an empty string measures 0 and a bitmap can't
    // be 0 wide.
    val width = (maxWidth?.let { minOf(it, textWidth) } ?: textWidth).coerceAtLeast(1)
    // Lines wider than width wrap; past maxLines the last shown line is cut with an ellipsis at
    // its end.
    val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
        .setMaxLines(maxLines)
        .setEllipsize(TextUtils.TruncateAt.END)
        .build()
    // Sized to the layout, with height also forced to at least 1 px for the same reason.
    val bitmap = Bitmap.createBitmap(width, layout.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // Without a background colour the bitmap stays transparent, so the widget background shows
    // through.
    backgroundColor?.let { canvas.drawColor(it.getColor(context).toArgb()) }
    layout.draw(canvas)
    Image(provider = ImageProvider(bitmap), contentDescription = text, modifier = modifier)
}
