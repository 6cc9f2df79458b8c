/*
 * Shows a multi-choice list of teacher names and reports the chosen Teacher objects. Teachers
 * already in selected are turned into list positions by id for the starting ticks. On confirmation
 * the reported indices are mapped back into the same copied list before onSelected gets them. The
 * negative button instead starts CommitActivity with an entity_type extra, and a null entry in
 * teachers throws NullPointerException.
 */
package app.dialog

import android.content.Context
import android.content.Intent
import zalbevik.android.gradehelper.CommitActivity
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Teacher
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.DialogBehavior
import com.afollestad.materialdialogs.list.listItemsMultiChoice

object TeacherPickerDialog {
    fun createTeacherPicker(
        context: Context,
        teachers: List<Teacher?>,
        selected: List<Teacher>?,
        behaviorConfig: DialogBehavior,
        onSelected: (ArrayList<Teacher>) -> Unit
    ): MaterialDialog {
        // Copied so the positions used for names, starting ticks and results all refer to one
        // list.
        val teachersList = ArrayList(teachers)

        val preSelectedItems: ArrayList<Int>
        if (selected != null) {
            preSelectedItems = ArrayList()
            val list: MutableList<Int?> = ArrayList<Int?>(10)
            // Example: ids [4, 9, 2] and selected ids [2, 7] give list [2, -1]; the -1 for the
            // absent teacher is dropped below, leaving the starting selection [2].
            for (teacher2 in selected) {
                var index = -1
                var counter = 0
                for (teacher in teachersList) {
                    // Matched by id, and the first match wins. Duplicates in selected give
                    // repeated indices.
                    if (teacher!!.id == teacher2.id) {
                        index = counter
                        break
                    }
                    counter++
                }
                list.add(index)
            }

            for (integer in list) {
                if (integer != -1) {
                    preSelectedItems.add(integer!!)
                }
            }
        } else {
            preSelectedItems = ArrayList()
        }

        val dialog = MaterialDialog(context, behaviorConfig)
        dialog.title(R.string.add_subject_select_teachers)
        dialog.positiveButton(R.string.label_select)
        dialog.negativeButton(R.string.label_create) {
            openCommitActivity(context, it)
        }

        val names: MutableList<String?> =
            ArrayList<String?>(teachersList.size)

        for (item in teachersList) {
            names.add(item!!.name)
        }

        // Null names are shown as empty strings, and allowEmptySelection lets the list be
        // confirmed with nothing ticked, in which case onSelected gets an empty list.
        dialog.listItemsMultiChoice(
            items = names.map { it.orEmpty() },
            initialSelection = preSelectedItems.toIntArray(),
            allowEmptySelection = true,
        ) { bottomSheet, indices, items ->
            collectSelected(
                onSelected,
                teachersList,
                bottomSheet,
                indices,
                items,
            )
        }

        dialog.cornerRadius(null, R.dimen.bottom_sheet_corner_radius)

        return dialog
    }

    private fun openCommitActivity(context: Context, bottomSheet: MaterialDialog) {
        val intent = Intent(context, CommitActivity::class.java)
        intent.putExtra("entity_type", 7)
        context.startActivity(intent)
    }

    private fun collectSelected(
        callback: (ArrayList<Teacher>) -> Unit,
        teachers: ArrayList<Teacher?>,
        bottomSheet: MaterialDialog,
        indices: IntArray,
        items: List<CharSequence>
    ) {
        val selected = ArrayList<Teacher?>(indices.size)
        // Indices match teachersList positions because names was built in that same order.
        for (index in indices) {
            selected.add(teachers[index])
        }
        // Every element is non-null here, since building names already threw on any null teacher.
        callback.invoke(selected as ArrayList<Teacher>)
    }
}
