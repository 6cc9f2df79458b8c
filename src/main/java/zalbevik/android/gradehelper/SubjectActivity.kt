package zalbevik.android.gradehelper

import android.os.Bundle
import android.widget.LinearLayout
import androidx.activity.viewModels
import app.viewmodel.PlannerViewModelFactory2
import app.viewmodel.SubjectDetailsViewModel
import com.google.android.material.appbar.MaterialToolbar
import zalbevik.android.gradehelper.utilities.MyApplication

/**
 * A subject's details ("key_subject": the subject id, "key_term": the term shown), through
 * SubjectDetailsViewModel. Its plainest form: the subject's name in the toolbar.
 */
class SubjectActivity : BaseActivity() {

    private val viewModel: SubjectDetailsViewModel by viewModels {
        val app = application as MyApplication
        PlannerViewModelFactory2(
            app, app.plannerRepository, app.termRepository, app.subjectRepository, app.gradeRepository,
            app.eventRepository, app.timetableRepository, app.lessonRepository, app.holidayRepository
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val toolbar = MaterialToolbar(this)
        setContentView(LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; addView(toolbar) })
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { navigateBack() }

        intent.getStringExtra(KEY_SUBJECT)?.let { viewModel.setSubjectId(it) }
        intent.getLongExtra(KEY_TERM, -1L).takeIf { it >= 0 }?.let { viewModel.setTermId(it) }
        viewModel.subject.observe(this) { toolbar.title = it?.name }
    }

    companion object {
        const val KEY_SUBJECT = "key_subject"
        const val KEY_TERM = "key_term"
    }
}
