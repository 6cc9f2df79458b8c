/*
 * Builds a configuration dialog for a Term with a title field and start and end date rows; every
 * edit goes to a new Term built from item. Tapping a date row opens a MaterialDatePicker whose
 * confirmation writes the date into that term, refreshes its label and hides its error icon. The
 * OK button runs validateAndSave, which either toasts the first error and shows error icons or
 * stores the title, passes the term to callback and closes the dialog. Auto-dismiss is turned off,
 * so a failed validation leaves the dialog open.
 */
package app.dialog

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentManager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.material.datepicker.MaterialDatePicker
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Term
import zalbevik.android.gradehelper.utilities.MyApplication
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import util.ext.toEpochMillis
import util.ext.toLocalDate
import util.ext.utcCalendar

object TermDialogFactory {

    fun createTermDialog(
        context: Context,
        fm: FragmentManager,
        item: Term,
        callback: (term: Term) -> Unit
    ): MaterialDialog {
        val localeCompat = MyApplication.getLocale(context)
        // MEDIUM localized style in the app's locale, used for both date labels.
        val formatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
            .withLocale(localeCompat)
        // All edits, including date picks, are made on this term; callback receives it only after
        // validation passes.
        val term = Term(item)

        val dialog = MaterialDialog(context).apply {
            customView(R.layout.dialog_term_config, scrollable = true)
            // Without this the OK button would close the dialog before validateAndSave could
            // reject the input.
            noAutoDismiss()
            title(R.string.label_configure)
            // Dismissed explicitly because auto-dismiss is off; callback is not invoked on cancel.
            negativeButton(R.string.label_cancel) { it.dismiss() }
            positiveButton(R.string.label_okay) { dialog ->
                validateAndSave(term, context, callback, dialog)
            }
            cornerRadius(res = R.dimen.bottom_sheet_corner_radius)
        }

        val bodyView = dialog.getCustomView()
        val etTitle = bodyView.findViewById<EditText>(R.id.etTitle)
        val tvStart = bodyView.findViewById<TextView>(R.id.tvStart)
        val tvEnd = bodyView.findViewById<TextView>(R.id.tvEnd)
        val ivStart = bodyView.findViewById<ImageView>(R.id.ivStart)
        val ivEnd = bodyView.findViewById<ImageView>(R.id.ivEnd)
        val notSet = context.getString(R.string.term_date_not_set)

        etTitle.setText(term.name)
        // A missing date shows the "not set" string instead of a formatted value.
        tvStart.text = term.startDate?.let { formatter.format(it) } ?: notSet
        tvEnd.text = term.endDate?.let { formatter.format(it) } ?: notSet
        // Error icons start hidden; validateAndSave reveals them and a new pick hides the matching
        // one.
        ivStart.visibility = View.GONE
        ivEnd.visibility = View.GONE

        bodyView.findViewById<View>(R.id.vStart).setOnClickListener {
            showStartDatePicker(term, fm, tvStart, formatter, ivStart, it)
        }
        bodyView.findViewById<View>(R.id.vEnd).setOnClickListener {
            showEndDatePicker(term, fm, tvEnd, formatter, ivEnd, it)
        }
        return dialog
    }

    private fun validateAndSave(
        term: Term, context: Context,
        callback: (term: Term) -> Unit, dialog: MaterialDialog
    ) {
        // The same message covers a missing start and a missing end.
        @StringRes
        val requiredFieldErrorMessage = R.string.error_fill_required_fields

        val ivStart = dialog.findViewById<ImageView>(R.id.ivStart)
        val ivEnd = dialog.findViewById<ImageView>(R.id.ivEnd)
        // Read on every OK press but only assigned to term.name once all checks pass.
        val etTitle = dialog.findViewById<EditText>(R.id.etTitle).text.toString()
        val errorList = ArrayList<Int>()

        if (term.startDate == null) {
            errorList.add(requiredFieldErrorMessage)
            ivStart.visibility = View.VISIBLE
        }

        if (term.endDate == null) {
            errorList.add(requiredFieldErrorMessage)
            ivEnd.visibility = View.VISIBLE
        }

        // A false timeValid flags both icons, since the problem concerns the pair of dates.
        if (!term.timeValid()) {
            errorList.add(R.string.timetable_add_error_time_invalid)
            ivStart.visibility = View.VISIBLE
            ivEnd.visibility = View.VISIBLE
        }

        // Only the first error is toasted, in order start, end, then timeValid; e.g. with the end
        // missing and timeValid false the list is [required, invalid] and the required-field
        // message shows.
        if (errorList.isNotEmpty()) {
            showToast(context, errorList[0])
        } else {
            term.name = etTitle
            callback.invoke(term)
            dialog.dismiss()
        }
    }

    private fun showStartDatePicker(
        term: Term, fm: FragmentManager, textView: TextView,
        formatter: DateTimeFormatter, imageView: ImageView, it: View
    ) {
        // Opens on the existing start date, or today if none is set.
        val date = term.startDate ?: LocalDate.now()
        val datePicker = MaterialDatePicker.Builder.datePicker()
            .setSelection(date.toEpochMillis())
            .build()
        // The UTC selection millis become a LocalDate through a UTC calendar, keeping the picked
        // day; the term changes immediately, even if the dialog is later cancelled.
        datePicker.addOnPositiveButtonClickListener {
            with(utcCalendar()) {
                timeInMillis = it
                term.startDate = toLocalDate()
                textView.text = formatter.format(term.startDate)
                imageView.visibility = View.GONE
            }
        }
        // A distinct tag from "dpd_end" keeps the two pickers apart in the fragment manager.
        datePicker.show(fm, "dpd_start")
    }

    private fun showEndDatePicker(
        term: Term, fm: FragmentManager, textView: TextView,
        formatter: DateTimeFormatter, imageView: ImageView, it: View
    ) {
        // Mirrors showStartDatePicker for the end date, opening on the existing end date or today.
        val date = term.endDate ?: LocalDate.now()
        val datePicker: MaterialDatePicker<Long> = MaterialDatePicker.Builder.datePicker()
            .setSelection(date.toEpochMillis())
            .build()
        datePicker.addOnPositiveButtonClickListener {
            with(utcCalendar()) {
                timeInMillis = it
                term.endDate = toLocalDate()
                textView.text = formatter.format(term.endDate)
                imageView.visibility = View.GONE
            }
        }
        datePicker.show(fm, "dpd_end")
    }

    private fun showToast(context: Context, resId: Int) = Toast.makeText(
        context, resId, Toast.LENGTH_SHORT
    ).show()

}
