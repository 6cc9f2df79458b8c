package zalbevik.android.gradehelper

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.graphics.Color
import android.os.Bundle
import android.util.SizeF
import android.view.View.MeasureSpec
import android.widget.FrameLayout
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import app.navigation.AppCategory
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * The README's start command: launches the manifest's launcher activity under Robolectric and saves
 * a screenshot of it in target/screenshots/. -Dscreen=NAME opens another screen the same way:
 * "drawer" (the main screen with its drawer open), a category key such as "agenda" (sent as the
 * "k_override_identifier" extra), or an activity's class name followed by optional "key=value"
 * extras (ints where they parse), e.g. "zalbevik.android.gradehelper.settings.PreferenceActivity,Type=0", or a link
 * opened in the app (sent to the launcher activity as the data of a VIEW intent). Dialogs it shows are drawn too.
 * A widget receiver's class name, e.g. "zalbevik.android.gradehelper.widgets.day.TimetableDayWidgetReceiver",
 * places that widget instead and saves what it draws.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        val screen = System.getProperty("screen").orEmpty()
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val parts = screen.split(',')
        val widget = parts[0].takeIf { '.' in it }?.let { runCatching { Class.forName(it) }.getOrNull() }
        if (widget != null && AppWidgetProvider::class.java.isAssignableFrom(widget)) {
            @Suppress("UNCHECKED_CAST")
            return save(screen, placeWidget(app, widget as Class<out AppWidgetProvider>))
        }
        val intent = when {
            screen.isEmpty() || screen == "drawer" -> launcher
            AppCategory.fromKey(screen) != AppCategory.NONE -> launcher.putExtra("k_override_identifier", screen)
            "://" in screen -> Intent(Intent.ACTION_VIEW, Uri.parse(screen)).setComponent(launcher.component)
            else -> Intent().setClassName(app, parts[0]).apply {
                parts.drop(1).map { it.split('=', limit = 2) }.forEach { (key, value) ->
                    value.toIntOrNull()?.let { putExtra(key, it) } ?: putExtra(key, value)
                }
            }
        }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        if (screen == "drawer") activity.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START, false)
        shadowOf(Looper.getMainLooper()).idle()

        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { it.window!!.decorView.draw(canvas) }
        save(screen, bitmap)
    }

    /**
     * Places the widget as a home screen does (bound at 320x240dp, its receiver sent the update) and draws the view
     * Robolectric's AppWidgetManager built from the last RemoteViews Glance sent it.
     */
    private fun placeWidget(app: Application, receiver: Class<out AppWidgetProvider>): Bitmap {
        val id = 1
        val manager = AppWidgetManager.getInstance(app)
        val host = shadowOf(manager)
        host.addBoundWidget(id, AppWidgetProviderInfo().apply { provider = ComponentName(app, receiver) })
        val (width, height) = 320 to 240
        manager.updateAppWidgetOptions(id, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width); putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, width)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height); putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, height)
            putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, arrayListOf(SizeF(width.toFloat(), height.toFloat())))
        })
        app.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(ComponentName(app, receiver))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)),
            "test.permission.NOT_HELD" // only the named receiver, not every widget's, gets it (see AgendaWidgetTest)
        )
        // Glance loads on WorkManager's threads and waits on the main looper's clock (its frame clock, its timers).
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        val view = checkNotNull(host.getViewFor(id)) { "the widget drew nothing" }
        val root = FrameLayout(app).apply { setBackgroundColor(Color.WHITE); addView(view) }
        val density = app.resources.displayMetrics.density
        root.measure(MeasureSpec.makeMeasureSpec((width * density).toInt(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((height * density).toInt(), MeasureSpec.EXACTLY))
        root.layout(0, 0, root.measuredWidth, root.measuredHeight)
        return Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
    }

    private fun save(screen: String, bitmap: Bitmap) {
        val file = File("target/screenshots/${screen.ifEmpty { "start" }.let { if ("://" in it) Uri.parse(it).host else it.substringAfterLast('.') }}.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
