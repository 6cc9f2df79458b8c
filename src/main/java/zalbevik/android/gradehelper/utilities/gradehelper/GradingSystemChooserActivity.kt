/*
 * Shows the grading systems of GradeColors.SYSTEMS as a single-choice list with the stored one
 * checked; a tap writes that system's id under PREF_GRADING_SYSTEM, which GradeColors.selected
 * reads back, then closes.
 */
package zalbevik.android.gradehelper.utilities.gradehelper

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import settings.AppSettings

/** Lists the grading systems; a tap stores the choice and closes. */
class GradingSystemChooserActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val systems = GradeColors.SYSTEMS
        val list = ListView(this)
        list.choiceMode = ListView.CHOICE_MODE_SINGLE
        list.adapter = ArrayAdapter(
            this, android.R.layout.simple_list_item_single_choice, systems.map { getString(it.nameRes) }
        )
        // selected returns an element of SYSTEMS, falling back to the first for a missing or
        // unknown id, so indexOf finds a row and one row starts checked.
        list.setItemChecked(systems.indexOf(GradeColors.selected(this)), true)
        list.setOnItemClickListener { _, _, position, _ ->
            AppSettings.getPreferences(this).edit { putString(GradeColors.PREF_GRADING_SYSTEM, systems[position].id) }
            finish()
        }
        setContentView(list)
    }
}
