/*
 * Tests the agenda widget and provides placeAndWait, which the other widget tests share.
 * placeAndWait binds a widget id to a receiver in the shadow AppWidgetManager, gives the widget a
 * size and sends the update broadcast to that receiver alone. It then polls the Glance state until
 * a caller's predicate accepts it. The tests enter a homework through Realm, check that it appears
 * for today and that AgendaToggleAction marks it done, and check the intent a row tap sends to
 * MainActivity. A last test follows the add button's question into CommitActivity, which saves an
 * event to the selected planner.
 */
package zalbevik.android.gradehelper.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.glance.GlanceId
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.state.GlanceStateDefinition
import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.GlanceAppWidgetManager
import app.navigation.AppCategory
import app.planner.storage.RealmManager
import app.widgets.agenda.openMainAgenda
import dao2.HomeworkDao
import entity.HomeworkRealm
import io.realm.Realm
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import zalbevik.android.gradehelper.MainActivity
import zalbevik.android.gradehelper.realm.Homework
import zalbevik.android.gradehelper.widgets.agenda.AgendaInfo
import zalbevik.android.gradehelper.widgets.agenda.AgendaInfoStateDefinition
import zalbevik.android.gradehelper.widgets.agenda.AgendaToggleAction
import zalbevik.android.gradehelper.widgets.agenda.AgendaWidgetAddActivity
import zalbevik.android.gradehelper.realm.Planner
import java.time.LocalDateTime
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import zalbevik.android.gradehelper.CommitActivity
import android.widget.EditText
import android.view.View
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.utilities.MyApplication
import androidx.appcompat.app.AlertDialog
import zalbevik.android.gradehelper.widgets.agenda.AgendaWidgetReceiver
import java.time.LocalDate

/** Places the widget as a host does and waits until its receiver has loaded the state. */
internal fun <T> placeAndWait(app: android.app.Application, id: Int, receiver: Class<out android.appwidget.AppWidgetProvider>, definition: GlanceStateDefinition<T>, loaded: (T) -> Boolean): Pair<GlanceId, T> {
    val info = AppWidgetProviderInfo().apply { provider = ComponentName(app, receiver) }
    val host = shadowOf(AppWidgetManager.getInstance(app))
    host.addInstalledProvider(info)
    // Binding the id to the installed provider lets the update below and the Glance id lookup
    // resolve this widget.
    host.addBoundWidget(id, info)
    // A home screen tells the widget its size (320x240dp); Glance draws nothing for a widget without one.
    AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, android.os.Bundle().apply {
        // Minimum and maximum are equal, so the widget has a single 320x240dp size.
        putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 320); putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 240)
        putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 320); putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 240)
    })
    // Robolectric hands an explicit broadcast to every receiver whose filter has its action (all five widgets'),
    // unless it requires a permission they lack: so only the named receiver gets it, as on a device.
    app.sendBroadcast(
        Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)),
        "test.permission.NOT_HELD"
    )
    // Delivers the broadcast, which starts the receiver's update.
    shadowOf(Looper.getMainLooper()).idle()
    val glanceId = GlanceAppWidgetManager(app).getGlanceIdBy(id)
    // Up to 100 checks 100 ms apart, about ten seconds; the first state the predicate accepts is
    // returned together with its Glance id.
    repeat(100) {
        shadowOf(Looper.getMainLooper()).idle()
        // Reads afresh, through the given definition, the state the receiver stored.
        val state = runBlocking { getAppWidgetState(app, definition, glanceId) }
        if (loaded(state)) return glanceId to state
        Thread.sleep(100)
    }
    throw AssertionError("state not loaded")
}

@RunWith(RobolectricTestRunner::class)
class AgendaWidgetTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun enterHomework(): Homework {
        // RealmManager is a singleton, so the default Realm is set on it before HomeworkDao writes
        // through it.
        RealmManager.getInstance().setRealm(Realm.getDefaultInstance())
        val homework = Homework("hw1", null, null, "Read chapter 3", LocalDate.now(), null, false, null, null, null, null, null)
        runBlocking { HomeworkDao(RealmManager.getInstance()).insertHomework(homework) }
        return homework
    }

    @Test
    fun placedAgendaWidgetShowsTheEnteredHomeworkAndItsCheckboxMarksItDone() {
        enterHomework()
        // The predicate waits for the Populated state, not just any stored state.
        val (glanceId, info) = placeAndWait(app, 7, AgendaWidgetReceiver::class.java, AgendaInfoStateDefinition) { it is AgendaInfo.Populated }
        // eventsByDate is keyed by kotlinx dates, so today's java date is converted through its
        // ISO text; the !! below needs an entry for today.
        val today = kotlinx.datetime.LocalDate.parse(LocalDate.now().toString())
        assertEquals(listOf("Read chapter 3"), (info as AgendaInfo.Populated).agenda.eventsByDate[today]!!.map { it.title })

        // The action is invoked directly with the event id, as a tap on the checkbox would pass
        // it.
        runBlocking { AgendaToggleAction().onAction(app, glanceId, actionParametersOf(AgendaToggleAction.eventIdKey to "hw1")) }
        // single() fails unless exactly one homework is stored in Realm.
        val stored = Realm.getDefaultInstance().where(HomeworkRealm::class.java).findAll().single().toHomework()
        assertTrue(stored.isDone)
        // A redraw the homework's insert started may still land after the toggle's; the store's change redraws again.
        val redrawn = { (runBlocking { getAppWidgetState(app, AgendaInfoStateDefinition, glanceId) } as AgendaInfo.Populated).agenda.eventsByDate[today]!!.single().isDone }
        // Polls up to 50 times, 100 ms apart, and stops idling once the redrawn state shows the
        // homework done.
        repeat(50) { if (!redrawn()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) } }
        assertTrue(redrawn())
    }

    @Test
    fun rowTapOpensTheAgendaCategory() {
        // The started intent must target MainActivity and name the agenda category under
        // "k_override_identifier".
        openMainAgenda(app)
        val intent: Intent = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals(AppCategory.AGENDA.key, intent.getStringExtra("k_override_identifier"))
    }

    @Test
    fun addButtonOpensTheChosenEditorWhichSavesToTheSelectedPlanner() {
        val app = app as MyApplication
        // The editor saves to the selected planner, so p1 is saved and selected first.
        runBlocking {
            app.plannerRepository.savePlanner(Planner("p1", "School", LocalDateTime.now()))
            app.plannerRepository.setSelectedPlannerId("p1")
        }
        // The widget's add button starts the question; "event" opens its editor, with no other screen of the app open.
        Robolectric.buildActivity(AgendaWidgetAddActivity::class.java).setup()
        val question = ShadowDialog.getLatestDialog() as AlertDialog
        // Picks the third entry in the question's list.
        shadowOf(question.listView).performItemClick(2)
        // The choice starts CommitActivity, and the editor is built from that intent.
        val editor = Robolectric.buildActivity(CommitActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // Gives the editor about half a second of idling to load before the title is set.
        repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        editor.findViewById<EditText>(R.id.etTitle).setText("Science fair")
        editor.findViewById<View>(R.id.btnCommit).performClick()
        val titles = { runBlocking { app.eventRepository.getEventsForPlanner("p1") }.map { it.title } }
        // Polls up to 50 times until the planner has an event.
        repeat(50) { if (titles().isEmpty()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) } }
        assertEquals(listOf("Science fair"), titles())
    }
}
