/*
 * Shows one subject's name, grades, average and upcoming events. It passes the intent's subject id
 * and term id to SubjectDetailsViewModel and observes its three LiveData streams. Each stream
 * fills its own text view.
 */
package zalbevik.android.gradehelper

import android.os.Bundle
import androidx.activity.viewModels
import app.viewmodel.PlannerViewModelFactory2
import app.viewmodel.SubjectDetailsViewModel
import zalbevik.android.gradehelper.databinding.ActivitySubjectBinding
import zalbevik.android.gradehelper.utilities.GradeCalculator
import zalbevik.android.gradehelper.utilities.MyApplication

/**
 * The details of one subject ("key_subject", its id) in a term ("key_term"): its grades with
 * their average and its open events of the coming week.
 */
class SubjectActivity : BaseActivity() {

    /**
     * The factory receives the application's nine repositories.
     */
    private val viewModel: SubjectDetailsViewModel by viewModels {
        val app = application as MyApplication
        PlannerViewModelFactory2(
            app, app.plannerRepository, app.termRepository, app.subjectRepository, app.gradeRepository,
            app.eventRepository, app.timetableRepository, app.lessonRepository, app.holidayRepository
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivitySubjectBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing subject id or term leaves that value unset in the view model. A "key_term"
        // extra that is not a Long is ignored.
        intent.getStringExtra("key_subject")?.let { viewModel.setSubjectId(it) }
        (intent.getSerializableExtra("key_term") as? Long)?.let { viewModel.setTermId(it) }

        viewModel.subject.observe(this) { subject ->
            binding.subjectName.text = subject?.name
            // A null subject clears both the text and the window title.
            title = subject?.name
        }
        viewModel.grades.observe(this) { grades ->
            binding.subjectAverage.text = getString(R.string.subject_average, GradeCalculator.calculate(2, grades).toString())
            // Grades are joined with ", ", for example "5, 4, 3".
            binding.subjectGrades.text = getString(R.string.subject_grades, grades.joinToString { it.value.toString() })
        }
        // Null events show an empty list rather than failing.
        viewModel.subjectEvents.observe(this) { data ->
            binding.subjectEvents.text = getString(R.string.subject_upcoming, data.events.orEmpty().joinToString { it.title })
        }
    }
}
