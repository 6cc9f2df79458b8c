package zalbevik.android.gradehelper

import android.app.Activity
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

/**
 * The README's start command: launches the manifest's launcher activity under Robolectric and saves
 * a screenshot of it in target/screenshots/. -Dscreen=NAME opens another screen the same way:
 * "drawer" (the main screen with its drawer open), a category key such as "agenda" (sent as the
 * "k_override_identifier" extra), or an activity's class name followed by optional "key=value"
 * extras (ints where they parse), e.g. "zalbevik.android.gradehelper.settings.PreferenceActivity,Type=0", or a link
 * opened in the app (sent to the launcher activity as the data of a VIEW intent). Dialogs it shows are drawn too.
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
        val file = File("target/screenshots/${screen.ifEmpty { "start" }.let { if ("://" in it) Uri.parse(it).host else it.substringAfterLast('.') }}.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
