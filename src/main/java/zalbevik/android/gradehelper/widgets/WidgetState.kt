package zalbevik.android.gradehelper.widgets

import io.realm.Realm
import android.content.BroadcastReceiver
import android.content.Context
import androidx.lifecycle.LiveData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import zalbevik.android.gradehelper.widgets.agenda.AgendaInfo
import zalbevik.android.gradehelper.widgets.agenda.AgendaWeekInfo
import androidx.datastore.core.CorruptionException
import androidx.datastore.core.DataStore
import androidx.datastore.core.DataStoreFactory
import androidx.datastore.core.Serializer
import androidx.datastore.dataStoreFile
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.state.GlanceStateDefinition
import app.planner.storage.RealmManager
import cache.ReminderRealm
import entity.HomeworkRealm
import model.ExamRealm
import dao2.ExamDao
import dao2.HomeworkDao
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass
import settings.AppSettings
import zalbevik.android.gradehelper.realm.Event
import zalbevik.android.gradehelper.realm.Exam
import zalbevik.android.gradehelper.realm.Homework
import zalbevik.android.gradehelper.realm.Reminder
import java.io.File
import java.io.InputStream
import java.io.OutputStream

/** The widgets' states are kept as JSON; events are stored with their kind. */
val widgetJson = Json {
    ignoreUnknownKeys = true
    allowStructuredMapKeys = true
    serializersModule = SerializersModule {
        polymorphic(Event::class) {
            subclass(Homework::class)
            subclass(Exam::class)
            subclass(Reminder::class)
        }
    }
}

/** A widget state kept in a DataStore file per widget, as JSON; an unreadable file counts as the initial state. */
open class JsonStateDefinition<T>(
    private val name: String,
    private val serializer: KSerializer<T>,
    private val initial: T,
) : GlanceStateDefinition<T> {

    override suspend fun getDataStore(context: Context, fileKey: String): DataStore<T> =
        DataStoreFactory.create(serializer = JsonSerializer(), produceFile = { getLocation(context, fileKey) })

    override fun getLocation(context: Context, fileKey: String): File = context.dataStoreFile("${name}_$fileKey")

    private inner class JsonSerializer : Serializer<T> {
        override val defaultValue: T get() = initial

        override suspend fun readFrom(input: InputStream): T = try {
            widgetJson.decodeFromString(serializer, input.readBytes().decodeToString())
        } catch (e: SerializationException) {
            throw CorruptionException("Unreadable widget state", e)
        }

        override suspend fun writeTo(t: T, output: OutputStream) {
            output.write(widgetJson.encodeToString(serializer, t).encodeToByteArray())
        }
    }
}

/**
 * Writes state into every placed widget of the receiver, then redraws them. The host's list of them is
 * asked: Glance's getGlanceIds knows a widget only once Glance has recorded its receiver, which can lag or be lost.
 */
suspend fun <T> GlanceAppWidget.updateAllStates(context: Context, receiver: Class<*>, definition: GlanceStateDefinition<T>, state: T) {
    updateStates(context, definition, state, AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, receiver)))
}

/** The same for the widgets the host names, as in a receiver's onUpdate. */
suspend fun <T> GlanceAppWidget.updateStates(context: Context, definition: GlanceStateDefinition<T>, state: T, appWidgetIds: IntArray) {
    appWidgetIds.map { GlanceAppWidgetManager(context).getGlanceIdBy(it) }.forEach { id ->
        updateAppWidgetState(context, definition, id) { state }
        update(context, id)
    }
}

/**
 * What the widgets show, read from the local store (Realm), which holds the planner's data in
 * both modes: written there directly, or mirrored from the cloud when sync is on.
 */
object WidgetData {
    private val realmManager get() = RealmManager.getInstance()

    private fun selectedPlannerId(context: Context) =
        AppSettings.getPreferences(context).getString("pref_selected_planner_id", "") ?: ""

    /** The selected planner's events (all of them while none is selected). */
    fun events(context: Context): List<Event> {
        // Read outside a transaction: a transaction's commit would tell the observers of
        // WidgetUpdates again, and they would read again.
        val current = realmManager.currentRealm
        val realm = current ?: Realm.getDefaultInstance()
        val events = try {
            realm.where(HomeworkRealm::class.java).findAll().map { it.toHomework() } +
                realm.where(ExamRealm::class.java).findAll().map { it.toExam() } +
                realm.where(ReminderRealm::class.java).findAll().map { it.toReminder() }
        } finally {
            if (current == null) realm.close()
        }
        val plannerId = selectedPlannerId(context)
        return if (plannerId.isEmpty()) events else events.filter { it.planner?.id == plannerId }
    }

    /** Marks an event done or not done in the local store. */
    suspend fun setDone(event: Event, done: Boolean) {
        when (event) {
            is Homework -> HomeworkDao(realmManager).updateHomework(Homework(event).apply { isDone = done })
            is Exam -> ExamDao(realmManager).updateExam(event.copy().apply { isArchived = done })
            is Reminder -> dao.ReminderDao(realmManager).updateReminder(Reminder(event).apply { isDone = done })
        }
    }

}

/** Runs block after onReceive returns, keeping the broadcast alive until it ends. */
fun BroadcastReceiver.refreshAsync(block: suspend () -> Unit) {
    val pending: BroadcastReceiver.PendingResult? = goAsync()
    CoroutineScope(Dispatchers.Default).launch {
        try {
            block()
        } finally {
            pending?.finish()
        }
    }
}

/** Keeps the agenda widgets in step with the events they show: every change of the local store redraws them. */
object WidgetUpdates {
    private val scope = CoroutineScope(Dispatchers.Default)

    /** Called once from the application's start; TimetableWidgetData.observeChanges does the same for lessons. */
    fun observeChanges(context: Context) {
        val app = context.applicationContext
        val realmManager = RealmManager.getInstance()
        val events: List<LiveData<*>> = listOf(
            HomeworkDao(realmManager).observeAll(), ExamDao(realmManager).observeExams(),
            dao.ReminderDao(realmManager).observeReminders()
        )
        events.forEach { it.observeForever { refreshEvents(app) } }
    }

    fun refreshEvents(context: Context) {
        scope.launch {
            AgendaInfo.refresh(context)
            AgendaWeekInfo.refresh(context)
        }
    }
}
