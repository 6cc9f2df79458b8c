package zalbevik.android.gradehelper

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.widget.Button
import androidx.core.app.ActivityCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import app.livedata.ThemeAttributes
import app.marks.AddMarkFragment
import app.subjectedit.SubjectEditFragment
import attendanceentry.AttendanceEntryFragment
import com.google.android.material.appbar.MaterialToolbar
import zalbevik.android.gradehelper.presentation.commit.fragment.LessonGeneralCommitFragment
import zalbevik.android.gradehelper.presentation.commit.fragment.TimetableCommitFragment
import zalbevik.android.gradehelper.presentation.commit.fragment.EventCommitFragment
import zalbevik.android.gradehelper.presentation.commit.fragment.ExamCommitFragment
import zalbevik.android.gradehelper.presentation.commit.fragment.HomeworkCommitFragment
import zalbevik.android.gradehelper.teachers.TeacherCommitFragment

/**
 * The editor host. The Intent extra "entity_type" picks the form (1 attendance, 4 homework,
 * 5 exam, 6 event); "entity_id", when given, is handed to the form, which then edits that
 * entity. The commit button posts "action_key" {action: 0 add / 1 save, close_activity} to the
 * form.
 */
class CommitActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_commit)
        val toolbar = ActivityCompat.requireViewById<MaterialToolbar>(this, R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { navigateBack() }

        val entityId = intent.getStringExtra(ENTITY_ID)
        if (savedInstanceState == null) {
            formOf(intent.getIntExtra(ENTITY_TYPE, -1))?.let { form ->
                form.arguments = Bundle(intent.extras ?: Bundle()).apply { putString(ENTITY_ID, entityId) }
                supportFragmentManager.beginTransaction().replace(R.id.container, form).commitNow()
            }
        }
        ActivityCompat.requireViewById<Button>(this, R.id.btnCommit).setOnClickListener {
            supportFragmentManager.setFragmentResult(
                "action_key", bundleOf("action" to if (entityId == null) 0 else 1, "close_activity" to true)
            )
        }
    }

    companion object {
        /**
         * The form of each entity type. The other forms join here once they compile: they are still
         * on build/excluded.txt. The commit sheet (calendar.EntityFormFragment) hosts the same forms.
         */
        @JvmStatic
        fun formOf(entityType: Int): Fragment? = when (entityType) {
            0 -> AddMarkFragment()
            1 -> AttendanceEntryFragment()
            2 -> SubjectEditFragment()
            3 -> LessonGeneralCommitFragment()
            4 -> HomeworkCommitFragment()
            5 -> ExamCommitFragment()
            6 -> EventCommitFragment()
            7 -> TeacherCommitFragment()
            8 -> TimetableCommitFragment()
            else -> null
        }

        const val ENTITY_TYPE = "entity_type"
        const val ENTITY_ID = "entity_id"

        /** The rounded background of a form's commit button, in the theme's primary colour. */
        @JvmStatic
        fun getButtonBackground(context: Context): Drawable = GradientDrawable().apply {
            cornerRadius = 24 * context.resources.displayMetrics.density
            setColor(ThemeAttributes.resolveAttributeData(context, com.google.android.material.R.attr.colorPrimary))
        }

        @JvmStatic
        fun getCommitButtonBackground(context: Context): Drawable = getButtonBackground(context)
    }
}
