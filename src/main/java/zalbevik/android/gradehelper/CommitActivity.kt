package zalbevik.android.gradehelper

import androidx.appcompat.app.AppCompatActivity

/**
 * The editor screen, opened with the extras "entity_type" (3 lesson, 4 homework, 5 exam,
 * 6 event, ...) and "entity_id" (absent for a new entity). Added only as the class the widgets
 * start; the editors it hosts belong to the commit screens' work.
 */
class CommitActivity : AppCompatActivity()
