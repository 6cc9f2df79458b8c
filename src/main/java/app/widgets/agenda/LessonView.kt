/*
 * Draws one timetable lesson as a tappable card in the Glance agenda widget, showing its title,
 * its date and time, and an optional location. LessonView takes the title and accent colour from
 * the subject first and from the lesson after that. It then derives lighter and darker variants,
 * and dark mode decides which of the two is used for text and which for background.
 * createLessonModifier gives the card a rounded background on Android 12 and later, and LessonView
 * draws a tinted drawable instead on older versions. Tapping the card opens the main activity on
 * the timetable category.
 */
package app.widgets.agenda

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.glance.ColorFilter
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.clickable
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.unit.ColorProvider
import app.widgets.common.CustomFontText as TypefaceText
import zalbevik.android.gradehelper.CommitActivity
import zalbevik.android.gradehelper.MainActivity
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.utilities.FontUtils
import dates.DateFormatters as DateFormats
import java.time.LocalDate
import java.util.Locale
import kotlin.math.roundToInt
import app.navigation.AppCategory
import util.ext.isDarkMode
import app.timetable.LessonWithOccurrenceIdAndDate as LessonWrapper

@Composable
fun LessonView(
  modifier: GlanceModifier = GlanceModifier,
  lessonWrapper: LessonWrapper,
  width: Dp? = null,
) {
  val lesson = lessonWrapper.lesson
  val subject = lesson.subject
  // The title falls back from the subject name to the lesson title, and then to an empty string.
  val title = subject?.name
    ?: lesson.title
    ?: ""
  // Gray is used only when neither the subject nor the lesson has a colour.
  val colorInt = subject?.color
    ?: lesson.color
    ?: Color.Gray.toArgb()
  val accentColor = Color(colorInt)
  val context = LocalContext.current
  val size = LocalSize.current
  val density = context.resources.displayMetrics.density
  // An explicit width overrides the widget's current size.
  val maxWidth = width ?: size.width

  Box(
    modifier = modifier.fillMaxWidth().padding(bottom = 4.dp)
  ) {
    // Width left to the text, also in pixels for the rendered text
    val contentWidth = maxWidth - 52.dp
    // For example, a 300 dp widget on a 2.75-density screen leaves 248 dp, which gives 682 px.
    val maxTextWidthPx = (contentWidth.value * density).roundToInt()

    // Below Android 12 the background is a tinted drawable instead of a rounded background modifier
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      val backgroundColor = if (context.isDarkMode()) darkenColor(accentColor) else lightenColor(accentColor)
      // Drawing the colour into a 1×1 RGB_565 bitmap and reading it back makes it opaque and
      // rounds each channel to 5/6/5 bits.
      val bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565).apply {
        Canvas(this).drawColor(backgroundColor.toArgb())
      }
      // This is the Box's first child, so it sits behind the Column and fills the card.
      Image(
        provider = ImageProvider(R.drawable.bg_widget_timetable_lesson),
        contentDescription = null,
        modifier = GlanceModifier.fillMaxWidth().fillMaxHeight(),
        colorFilter = ColorFilter.tint(ColorProvider(Color(bitmap.getPixel(0, 0)))),
      )
    }

    Column(
      modifier = createLessonModifier(accentColor)
    ) {
      // In dark mode the text is the light variant on a dark card, and in light mode the reverse.
      // colorSecondary always equals the card background colour.
      val colorPrimary = ColorProvider(if (context.isDarkMode()) lightenColor(accentColor) else darkenColor(accentColor))
      val colorSecondary = ColorProvider(if (context.isDarkMode()) darkenColor(accentColor) else lightenColor(accentColor))

      // Lesson title
      TypefaceText(
        text = title,
        color = colorPrimary,
        backgroundColor = colorSecondary,
        fontSize = 15,
        typeface = FontUtils.getTitleTypeface(context),
        maxWidth = maxTextWidthPx,
        maxLines = 2,
      )

      // Lesson date and time range
      val subtitle = lessonSubtitle(context, lessonWrapper)
      TypefaceText(
        modifier = GlanceModifier.padding(top = 2.dp),
        text = subtitle,
        color = colorPrimary,
        backgroundColor = colorSecondary,
        fontSize = 13,
        typeface = FontUtils.getBodyTypeface(context),
        maxWidth = maxTextWidthPx,
        maxLines = 2,
      )

      val location = lesson.location
      // The location row is added only when the location has non-whitespace text.
      if (!location.isNullOrBlank()) {
        Row(
          modifier = GlanceModifier.padding(top = 4.dp),
          verticalAlignment = Alignment.Top,
        ) {
          // Subtracts the 12 dp marker icon and the 4 dp padding in front of the text from the
          // text width.
          val maxLocationWidthPx = ((contentWidth - 12.dp - 4.dp).value * density).roundToInt()

          // The 2 dp top padding moves the marker icon down next to the text.
          Box(
            modifier = GlanceModifier.padding(top = 2.dp)
          ) {
            Image(
              provider = ImageProvider(R.drawable.ic_map_marker_grey600_24dp),
              contentDescription = null,
              modifier = GlanceModifier.size(12.dp),
              colorFilter = ColorFilter.tint(colorPrimary),
            )
          }

          TypefaceText(
            modifier = GlanceModifier.padding(start = 4.dp),
            text = lesson.location ?: "",
            color = colorPrimary,
            backgroundColor = colorSecondary,
            fontSize = 13,
            typeface = FontUtils.getBodyTypeface(context),
            maxWidth = maxLocationWidthPx,
            maxLines = 1,
          )
        }
      }
    }
  }
}

/**
 * From Android 12 (S) the background is a modifier with 8 dp rounded corners. Below that it is
 * only fillMaxWidth, because LessonView paints the background image itself. Both branches then get
 * the same padding and click action.
 */
@Composable
private fun createLessonModifier(accentColor: Color): GlanceModifier {
  val context = LocalContext.current
  val background =
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      GlanceModifier.fillMaxWidth()
    } else {
      val color = if (context.isDarkMode()) darkenColor(accentColor) else lightenColor(accentColor)
      val bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565).apply {
        Canvas(this).drawColor(color.toArgb())
      }
      GlanceModifier.fillMaxWidth()
        .background(Color(bitmap.getPixel(0, 0)))
        .cornerRadius(8.dp)
    }

  return background
    .padding(start = 10.dp, top = 7.dp, end = 10.dp, bottom = 8.dp)
    .clickable { openMainActivity(context) }
}

//region Color processing
fun lightenColor(color: Color): Color {
  // Blends halfway toward white. Pure red (255,0,0) becomes about (255,127,127).
  return Color(ColorUtils.blendARGB(color.toArgb(), android.graphics.Color.WHITE, 0.5f))
}

fun darkenColor(color: Color): Color {
  // Keeps 60% of each channel. Pure red 255 becomes 153.
  val colorInt = ColorUtils.blendARGB(color.toArgb(), android.graphics.Color.BLACK, .4f)
  return Color(colorInt)
}
//endregion

//region Helpers
fun formatLessonDate(lessonWrapper: LessonWrapper): String {
  // Returns an empty string for today's date. Any other date is formatted and its first character
  // is title-cased in the default locale.
  val date = lessonWrapper.date
  val today = LocalDate.now()

  return when {
    date.isEqual(today) -> ""
    else -> date.format(DateFormats.dateFormatter)
      .replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
  }
}

fun lessonSubtitle(ctx: Context, lessonWrapper: LessonWrapper): String {
  val timeStart = lessonWrapper.formatStart(ctx)
  val timeEnd = lessonWrapper.formatEnd(ctx)
  val date = formatLessonDate(lessonWrapper)
  // Today gives "start - end", and any other day gives "date • start - end".
  return when {
    date.isBlank() -> "$timeStart - $timeEnd"
    else -> "$date • $timeStart - $timeEnd"
  }
}

fun openMainActivity(context: Context) {
  val intent = Intent(context, MainActivity::class.java)
  // The category key is passed under "k_override_identifier" so the main activity receives it.
  intent.putExtra("k_override_identifier", AppCategory.TIMETABLE.key)
  // NEW_TASK is required when starting an activity from a non-activity context such as a widget.
  // CLEAR_TASK replaces any existing task.
  intent.setFlags(
    Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
  )
  ContextCompat.startActivity(context, intent, null)
}

/**
 * Starts CommitActivity with extra "entity_type" set to 3, using the same flags as
 * openMainActivity.
 */
fun openCommitActivity(context: Context) {
  val intent = Intent(context, CommitActivity::class.java)
  intent.putExtra("entity_type", 3)
  intent.setFlags(
    Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
  )
  ContextCompat.startActivity(context, intent, null)
}
//endregion
