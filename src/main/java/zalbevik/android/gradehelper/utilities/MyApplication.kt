package zalbevik.android.gradehelper.utilities

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import app.livedata.RepositoryLifecycleObserver
import app.planner.storage.RealmManager
import app.planner.storage.attendanceDao
import app.planner.storage.examDao
import app.planner.storage.gradeDao
import app.planner.storage.holidayDao
import app.planner.storage.homeworkDao
import app.planner.storage.lessonDao
import app.planner.storage.lessonOccurrenceDao
import app.planner.storage.plannerDao
import app.planner.storage.subjectDao
import app.planner.storage.teacherDao
import app.planner.storage.termDao
import app.planner.storage.timetableDao
import app.repository.AttendanceRepository
import app.repository.AuthRepository
import app.repository.CollaborativeRepository
import app.repository.EventRepository
import app.repository.GradeRepository
import app.repository.HolidayRepository
import app.repository.LessonOccurrenceRepo
import app.repository.LessonRepository
import app.repository.PlannerRepository
import app.repository.SubjectRepository
import app.repository.TeacherRepository
import app.repository.TermRepository
import app.repository.TimetableRepository
import dao.ReminderDao
import io.realm.Realm
import billing.BillingClientLifecycle
import mi.AttachmentRepository
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.utilities.gradehelper.GradeColors
import androidx.work.Configuration
import java.util.Locale
import zalbevik.android.gradehelper.widgets.WidgetUpdates
import zalbevik.android.gradehelper.widgets.TimetableWidgetData

/** The application: created from the manifest before any screen. */
class MyApplication : Application(), Configuration.Provider {

    /**
     * WorkManager starts on first use with this configuration (the widgets' sessions run in it). The app has one
     * process, named after the package: WorkManager runs its work only in the process it takes for the default one.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setDefaultProcessName(packageName).build()

    /** Signed-in state, read by the repositories' sync switch. */
    val settingsStore by lazy { SettingsStore() }

    /** The live Realm the screens and their DAOs read. */
    val settingsRepository: RealmManager get() = RealmManager.getInstance()

    // The repositories, each created once on first use; their DAOs work on the default Realm.
    private val realm by lazy { Realm.getDefaultInstance() }
    val authRepository by lazy { AuthRepository(this) }
    val plannerRepository by lazy { PlannerRepository(this, realm.plannerDao()) }
    /** The cloud sync settings' names for the planner repository and the sign-in state. */
    val dataRepository: PlannerRepository get() = plannerRepository
    val stateRepository: SettingsStore get() = settingsStore
    val teacherRepository by lazy { TeacherRepository(this, plannerRepository, realm.teacherDao()) }
    val termRepository by lazy { TermRepository(this, plannerRepository, realm.termDao()) }
    val subjectRepository by lazy {
        SubjectRepository(this, plannerRepository, teacherRepository, termRepository, realm.subjectDao())
    }
    val timetableRepository by lazy { TimetableRepository(this, plannerRepository, realm.timetableDao()) }
    val lessonRepository by lazy {
        LessonRepository(
            this, plannerRepository, subjectRepository, teacherRepository, timetableRepository,
            realm.lessonDao(), realm.lessonOccurrenceDao()
        )
    }
    val lessonOccurrenceRepository by lazy { LessonOccurrenceRepo(this, lessonRepository, realm.lessonOccurrenceDao()) }
    val eventRepository by lazy {
        EventRepository(
            this, plannerRepository, subjectRepository,
            realm.homeworkDao(), realm.examDao(), ReminderDao(realm, null)
        )
    }
    val gradeRepository by lazy {
        GradeRepository(this, plannerRepository, termRepository, subjectRepository, realm.gradeDao())
    }
    val holidayRepository by lazy { HolidayRepository(this, plannerRepository, realm.holidayDao()) }
    val attendanceRepository by lazy { AttendanceRepository(this, plannerRepository, realm.attendanceDao()) }
    val collaborativeRepository by lazy { CollaborativeRepository() }

    /** The billing repository (purchases and the Plus status). */
    val attachmentRepository by lazy { AttachmentRepository() }

    fun getBillingRepository(): AttachmentRepository = attachmentRepository

    /** The Play Billing connection, made when first asked for. */
    private val billingClient by lazy { BillingClientLifecycle(this).also { it.start() } }

    fun getBillingClientLifecycle(): BillingClientLifecycle = billingClient

    override fun onCreate() {
        super.onCreate()
        Realm.init(this)
        createNotificationChannels()
        WidgetUpdates.observeChanges(this)
        TimetableWidgetData.observeChanges(this)
        // The remote listeners run while the app is in the foreground.
        ProcessLifecycleOwner.get().lifecycle.addObserver(
            RepositoryLifecycleObserver(
                plannerRepository, teacherRepository, termRepository, subjectRepository,
                timetableRepository, lessonRepository, eventRepository, gradeRepository,
                holidayRepository, attendanceRepository
            )
        )
    }

    /** The channels NotificationFactory posts on: "ch_agenda" for events, "ch_timetable" for lessons. */
    private fun createNotificationChannels() {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel("ch_agenda", getString(R.string.notification_channel_agenda), NotificationManager.IMPORTANCE_DEFAULT)
        )
        manager.createNotificationChannel(
            NotificationChannel("ch_timetable", getString(R.string.notification_channel_timetable), NotificationManager.IMPORTANCE_DEFAULT)
        )
    }

    companion object {
        /** The locale the app's texts and dates are shown in. */
        fun getLocale(context: Context): Locale = context.resources.configuration.locales[0]

        fun locale(context: Context): Locale = getLocale(context)

        /** The chosen grading system. */
        fun getGradingSystem(context: Context): GradeColors? = GradeColors.selected(context)

        fun getGradeColors(context: Context): GradeColors? = getGradingSystem(context)
    }
}
