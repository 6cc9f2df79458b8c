/*
 * Renders a home-screen widget of today's upcoming classes from the state held by
 * TimetableUpcomingInfo. Content shows a spinner while loading and an unavailable layout with a
 * refresh callback when there is no data. On success it shows a two-pane layout (WidgetMedium) at
 * 260dp or wider on Android 12+, and a single list (WidgetThin) otherwise. In the two-pane layout,
 * NextClassView draws the first lesson over a bitmap from createGradientBitmap, with a chip for
 * the second lesson, while UpcomingView lists the lessons after it. Both layouts open the main
 * activity on click and show BottomText's remaining-class count.
 */
package app.timetable.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.glance.ColorFilter
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.clickable
import androidx.glance.appwidget.CircularProgressIndicator
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.appWidgetBackground
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.lazy.LazyColumn
import androidx.glance.appwidget.lazy.items
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.unit.ColorProvider
import app.widgets.agenda.LessonView
import app.widgets.agenda.UnavailableLayout
import app.widgets.agenda.openMainActivity as openTimetableAction
import app.widgets.agenda.lessonSubtitle as subtitle
import app.widgets.common.CustomFontText
import app.widgets.common.ProvideWidgetTheme
import app.widgets.common.WidgetBox
import app.widgets.common.WidgetTheme
import app.widgets.common.stringResource
import app.widgets.common.widgetCornerRadius
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.utilities.FontUtils
import zalbevik.android.gradehelper.widgets.upcoming.UpdateInfoAction
import zalbevik.android.gradehelper.widgets.upcoming.TimetableUpcomingClassInfo
import zalbevik.android.gradehelper.widgets.upcoming.TimetableUpcomingClassStateDefinition as TimetableUpcomingInfo
import kotlin.math.roundToInt

class TimetableComboWidget : GlanceAppWidget() {

    /**
     * This definition is what currentState<TimetableUpcomingClassInfo>() in Content reads, so the
     * stored state type must match the type requested there.
     */
    override val stateDefinition = TimetableUpcomingInfo
    /**
     * Exact mode makes LocalSize report the widget's real size, which Content uses for the 260dp
     * check and NextClassView uses for bitmap and text widths in pixels.
     */
    override val sizeMode: SizeMode = SizeMode.Exact


    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Content reads the current state inside this composition, so the layout is chosen again
        // whenever the content is recomposed.
        provideContent {
            Content()
        }
    }


    /**
     * Shows how many classes remain, computed as total minus done; for example, total 6 and done 2
     * format the string with 4 and 6.
     */
    @Composable
    private fun BottomText(
        upcoming: TimetableUpcomingClassInfo.Success,
    ) {
        val context = LocalContext.current
        val total = upcoming.data.total
        val done = upcoming.data.done

        // The formatted count needs arguments, so it goes through Context.getString; when total is
        // 0 or less, the "none" string is shown instead.
        val text = if (total > 0) LocalContext.current.getString(
            R.string.widget_timetable_upcoming_class_format,
            total - done, total
        ) else stringResource(R.string.widget_timetable_upcoming_class_none)

        CustomFontText(
            text = text,
            color = WidgetTheme.colors.onBackground,
            fontSize = 14,
            typeface = FontUtils.getBodyTypeface(context),
        )
    }

    @Composable
    private fun Content() {
        val size = LocalSize.current

        ProvideWidgetTheme {
            when (val upcoming = currentState<TimetableUpcomingClassInfo>()) {
                // Loading means no state has been loaded yet, so a spinner is shown instead of a
                // layout.
                TimetableUpcomingClassInfo.Loading -> {
                    WidgetBox(contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
                is TimetableUpcomingClassInfo.Success -> {
                    // Both conditions are needed for the two-pane layout; a 300dp widget on API 30
                    // or a 240dp widget on API 33 both get WidgetThin.
                    if (size.width >= 260.dp) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            WidgetMedium(upcoming)
                        } else {
                            WidgetThin(upcoming)
                        }
                    } else {
                        WidgetThin(upcoming)
                    }
                }
                is TimetableUpcomingClassInfo.Unavailable -> {
                    // The unavailable layout gets a callback that runs UpdateInfoAction, so the
                    // user can retry loading from the widget.
                    UnavailableLayout(actionRunCallback<UpdateInfoAction>())
                }
            }
        }
    }

    /**
     * A full-size Box with no children; it draws nothing itself and sits beneath the header and
     * count in both empty layouts.
     */
    @Composable
    private fun EmptyState() {
        Box(
            modifier = GlanceModifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
        }
    }

    /**
     * Draws the first lesson in large white text over a diagonal gradient of its colour, plus a
     * chip naming the second lesson when there is one.
     */
    @Composable
    private fun NextClassView(
        modifier: GlanceModifier = GlanceModifier,
        upcoming: TimetableUpcomingClassInfo.Success,
    ) {
        val context = LocalContext.current
        val size = LocalSize.current
        val firstClass = upcoming.data.lessons.firstOrNull()
        val lesson = firstClass?.lesson
        val subject = lesson?.subject

        // The title falls back from the subject name to the lesson name to an empty string, and
        // the colour falls back from the subject to the lesson to gray.
        val title = subject?.name ?: lesson?.name ?: ""
        val color = Color(subject?.color ?: lesson?.color ?: Color.Gray.toArgb())

        // LocalSize is in dp, but the bitmap needs pixels. For a 300×180dp widget at density 2.75,
        // the width is 300·2.75·0.5 = 412.5, rounded to 413, and the height is 495; scale 8 then
        // gives a 51×61 bitmap. Half the width is used because this pane shares the Row equally
        // with UpcomingView.
        val density = context.resources.displayMetrics.density
        val gradientBitmap = createGradientBitmap(
            width = (size.width.value * density * 0.5f).roundToInt(),
            height = (size.height.value * density).roundToInt(),
            startColor = color.toArgb(),
            endColor = lerp(color, Color.White, 0.3f).toArgb()
        )

        Box(
            modifier = modifier.background(ImageProvider(gradientBitmap)),
            contentAlignment = Alignment.BottomStart
        ) {
            val firstSize = 32
            // The limit is half the widget width minus 32dp, matching the 16dp horizontal padding
            // on each side, converted to pixels; 300dp at density 2 gives (150 − 32)·2 = 236px.
            val textMaxWidth = ((size.width.value / 2 - firstSize) * density).roundToInt()

            Column(
                modifier = GlanceModifier.fillMaxHeight().padding(horizontal = 16.dp, vertical = 12.dp)
            ) {
                CustomFontText(
                    text = title,
                    color = ColorProvider(Color.White),
                    fontSize = 24,
                    typeface = FontUtils.getTitleTypeface(context),
                    maxWidth = textMaxWidth,
                    maxLines = 2,
                )
                // With no first lesson, the subtitle is an empty string and the helper is not
                // called.
                val subtitle = firstClass?.let { subtitle(context, it) } ?: ""
                CustomFontText(
                    modifier = GlanceModifier.padding(top = 8.dp),
                    text = subtitle,
                    color = ColorProvider(Color.White.copy(alpha = 0.8f)),
                    fontSize = 15,
                    typeface = FontUtils.getBodyTypeface(context),
                    maxWidth = textMaxWidth,
                    maxLines = 2,
                )
            }

            // Dropping the first entry gives the second lesson, or null when there are fewer than
            // two lessons, in which case no chip is drawn.
            val nextClass = upcoming.data.lessons.drop(1).firstOrNull()?.lesson

            if (nextClass != null) {
                Box(
                    modifier = GlanceModifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 16.dp)
                ) {
                    // The chip uses the same lightened colour as the gradient's end. The same
                    // colour is also passed as the text background, so the text blends into the
                    // chip.
                    val rowColor = lerp(color, Color.White, 0.3f)
                    // This subtracts 32dp twice, once for the outer 16dp padding on each side and
                    // once more to leave room for the arrow, spacer and row padding; 300dp gives
                    // 150 − 64 = 86dp before the conversion to pixels below.
                    val nextMaxWidth = size.width.value / 2 - firstSize - firstSize

                    // Next
                    Row(
                        modifier = GlanceModifier.fillMaxWidth()
                            .background(rowColor)
                            .cornerRadius(8.dp)
                            .padding(horizontal = 8.dp)
                            .padding(top = 8.dp, bottom = 10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        Image(
                            provider = ImageProvider(R.drawable.ic_arrow_right_white),
                            contentDescription = null,
                            modifier = GlanceModifier.size(18.dp, 20.dp).padding(top = 2.dp),
                            colorFilter = ColorFilter.tint(ColorProvider(Color.White))
                        )
                        Spacer(modifier = GlanceModifier.width(6.dp))
                        CustomFontText(
                            text = nextClass.subject?.name ?: nextClass.name ?: "",
                            color = ColorProvider(Color.White),
                            backgroundColor = ColorProvider(rowColor),
                            fontSize = 16,
                            typeface = FontUtils.getBodyTypeface(context),
                            maxWidth = (nextMaxWidth * density).roundToInt(),
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }

    /**
     * Lists up to ten lessons starting from the second, since NextClassView already shows the
     * first, with each row given half the widget width.
     */
    @Composable
    private fun UpcomingView(
        modifier: GlanceModifier = GlanceModifier,
        upcoming: TimetableUpcomingClassInfo.Success,
    ) {
        val size = LocalSize.current
        Column(modifier = modifier.fillMaxHeight()) {
            // Title
            TopText(modifier = GlanceModifier.padding(bottom = 6.dp))
            // defaultWeight lets the list take whatever height remains between the header and the
            // count line below it.
            LazyColumn(modifier = GlanceModifier.defaultWeight()) {
                items(upcoming.data.lessons.drop(1).take(10)) { item ->
                    LessonView(lessonWrapper = item, width = size.width / 2)
                }
            }
            Box(modifier = GlanceModifier.fillMaxWidth().padding(top = 4.dp)) {
                BottomText(upcoming)
            }
        }
    }


    /**
     * Single-line header above the lesson list and in both empty layouts.
     */
    @Composable
    private fun TopText(
        modifier: GlanceModifier = GlanceModifier
    ) {
        val context = LocalContext.current
        CustomFontText(
            modifier = modifier,
            text = stringResource(R.string.widget_timetable_upcoming_class_header),
            color = WidgetTheme.colors.onBackground,
            fontSize = 15,
            typeface = FontUtils.getTitleTypeface(context),
            maxLines = 1,
        )
    }

    /**
     * Two-pane layout used only for wide widgets on Android 12+.
     */
    @Composable
    private fun WidgetMedium(upcoming: TimetableUpcomingClassInfo.Success) {

        val context = LocalContext.current

        // An empty lesson list still returns Success. The header and the "none" count are shown
        // instead of the two panes.
        if (upcoming.data.lessons.isEmpty()) {
            // EMPTY LAYOUT
            WidgetBox(
                modifier = GlanceModifier.clickable { openTimetableAction(context) },
                contentAlignment = Alignment.TopStart
            ) {
                // Children of a Box are drawn in order, so the header added last sits on top of
                // the empty box and the bottom-aligned count.
                EmptyState()
                Box(
                    modifier = GlanceModifier.fillMaxSize(),
                    contentAlignment = Alignment.BottomStart
                ) {
                    BottomText(upcoming)
                }
                TopText()
            }

        } else {
            // NORMAL LAYOUT
            Box(
                modifier = GlanceModifier.fillMaxSize()
                    .appWidgetBackground()
                    .background(WidgetTheme.colors.background)
                    .clickable { openTimetableAction(context) },
                contentAlignment = Alignment.TopStart
            ) {
                // Both panes use defaultWeight, so they split the width equally; this is the
                // half-width that NextClassView and UpcomingView size against.
                Row(modifier = GlanceModifier.fillMaxSize()) {
                    NextClassView(
                        modifier = GlanceModifier.defaultWeight().fillMaxHeight(),
                        upcoming = upcoming
                    )
                    UpcomingView(
                        modifier = GlanceModifier.defaultWeight().padding(horizontal = 16.dp, vertical = 12.dp),
                        upcoming = upcoming
                    )
                }
            }
        }

    }

    /**
     * Single-column layout that lists up to the first ten lessons, including the first, and shows
     * the header and count when there are none.
     */
    @Composable
    private fun WidgetThin(upcoming: TimetableUpcomingClassInfo.Success) {
        val context = LocalContext.current

        val isEmpty = upcoming.data.lessons.isEmpty()

        Box(
            modifier = GlanceModifier.fillMaxSize()
                .appWidgetBackground()
                .background(WidgetTheme.colors.background)
                .widgetCornerRadius()
                .clickable { openTimetableAction(context) },
            contentAlignment = Alignment.TopStart
        ) {
            if (isEmpty) {
                EmptyState()
                // Unlike the empty branch of WidgetMedium, the padding here is on this inner box;
                // the header drawn after it has no padding of its own.
                Box(
                    modifier = GlanceModifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 12.dp),
                    contentAlignment = Alignment.BottomStart
                ) {
                    BottomText(upcoming)
                }
                TopText()
            } else {
                // Upcoming
                Column(
                    modifier = GlanceModifier.fillMaxHeight().padding(horizontal = 16.dp, vertical = 12.dp)
                ) {
                    TopText(modifier = GlanceModifier.padding(bottom = 6.dp))
                    LazyColumn(modifier = GlanceModifier.defaultWeight()) {
                        items(upcoming.data.lessons.take(10)) { item ->
                            LessonView(lessonWrapper = item)
                        }
                    }
                    Box(modifier = GlanceModifier.fillMaxWidth().padding(top = 4.dp)) {
                        BottomText(upcoming)
                    }
                }
            }
        }
    }

    // The gradient is drawn at a reduced resolution given by scale.
    private fun createGradientBitmap(
        width: Int,
        height: Int,
        startColor: Int,
        endColor: Int,
        scale: Int = 8
    ): Bitmap {
        // Integer division shrinks each side by the scale factor, so 413px becomes 51. Each side
        // must be at least scale pixels, because Bitmap.createBitmap rejects a zero width or
        // height.
        val scaledWidth = width / scale
        val scaledHeight = height / scale
        val bitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint().apply {
            // The gradient runs from the bottom-left corner (startColor) to the top-right corner
            // (endColor); CLAMP holds the end colours beyond those points.
            shader = LinearGradient(
                0f,
                scaledHeight.toFloat(),
                scaledWidth.toFloat(),
                0f,
                startColor,
                endColor,
                Shader.TileMode.CLAMP
            )
        }
        // Filling the whole bitmap with the shader paint leaves every pixel on the gradient, and
        // the small bitmap is then used as the pane's background image.
        canvas.drawRect(
            0f,
            0f,
            scaledWidth.toFloat(),
            scaledHeight.toFloat(),
            paint
        )
        return bitmap
    }

}
