/*
 * Builds a single-choice list dialog of consecutive integers and maps the picked row back to its
 * number.
 */
package picker

import android.app.Dialog
import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import zalbevik.android.gradehelper.R

/** Picks a whole number from [min] to [max]: a list of the numbers, the current one checked. */
object NumberPickerDialog {
    fun create(
        context: Context,
        title: String,
        value: Int?,
        min: Int,
        max: Int,
        onSelected: (Int) -> Unit
    ): Dialog {
        // The list is empty when min > max. For example, min 1 and max 5 give [1, 2, 3, 4, 5], and
        // value 3 sits at index 2. A null or out-of-range value gives index -1.
        val numbers = (min..max).toList()
        // onSelected receives numbers[index], the number shown in the picked row.
        return MaterialDialog(context)
            .cornerRadius(res = R.dimen.bottom_sheet_corner_radius)
            .title(text = title)
            .listItemsSingleChoice(
                items = numbers.map { it.toString() },
                initialSelection = numbers.indexOf(value)
            ) { _, index, _ -> onSelected(numbers[index]) }
            .negativeButton(R.string.label_cancel)
    }
}
