package zalbevik.android.gradehelper.widgets.agenda

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import zalbevik.android.gradehelper.CommitActivity
import zalbevik.android.gradehelper.R

/**
 * Started by the agenda widgets' add button and the main screen's: asks what to add (homework, exam or event) and
 * opens the editor for it; leaving the question closes it.
 */
class AgendaWidgetAddActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val labels = arrayOf(R.string.widget_add_homework, R.string.widget_add_exam, R.string.widget_add_event)
        AlertDialog.Builder(this)
            .setItems(labels.map { getString(it) }.toTypedArray()) { _, which -> openEditor(ENTITY_TYPES[which]) }
            .setOnCancelListener { finish() }
            .show()
    }

    private fun openEditor(entityType: Int) {
        startActivity(Intent(this, CommitActivity::class.java).putExtra("entity_type", entityType))
        finish()
    }

    companion object {
        /** The editor's codes for homework, exam and event. */
        val ENTITY_TYPES = intArrayOf(4, 5, 6)
    }
}
