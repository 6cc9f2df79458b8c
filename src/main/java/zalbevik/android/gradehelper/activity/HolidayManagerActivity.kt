/*
 * Lists the holidays of the selected planner and edits them in a dialog. The view tree is built in
 * code, and every emission of PlannerViewModel3's holidays flow redraws the list sorted by first
 * day. Adding or editing fills HolidayViewModel: it is seeded with dates or loaded by id, the date
 * pickers write into it, and saving asks it to create or save with the typed name. Deletes go
 * through PlannerViewModel3, and the list changes only when the flow emits again.
 */
package zalbevik.android.gradehelper.activity

import android.app.DatePickerDialog
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import app.viewmodel.HolidayViewModel
import app.viewmodel.HolidayViewModelFactory
import app.viewmodel.PlannerViewModel3
import app.viewmodel.PlannerViewModelFactory6
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.launch
import zalbevik.android.gradehelper.BaseActivity
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Holiday
import zalbevik.android.gradehelper.utilities.MyApplication
import java.time.LocalDate

/**
 * The holidays of the selected planner: a list (tap edits, long press deletes) and an Add button.
 * The form (name, first and last day) goes through HolidayViewModel; the list and deletes through
 * PlannerViewModel3.
 */
class HolidayManagerActivity : BaseActivity() {

    private val plannerViewModel: PlannerViewModel3 by viewModels {
        val app = application as MyApplication
        PlannerViewModelFactory6(app, app.plannerRepository, app.holidayRepository)
    }

    private val holidayViewModel: HolidayViewModel by viewModels {
        val app = application as MyApplication
        HolidayViewModelFactory(app, app.plannerRepository, app.holidayRepository)
    }

    /**
     * Holds one TextView per holiday and is rebuilt on each emission.
     */
    private lateinit var list: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.label_holidays)
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val toolbar = MaterialToolbar(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(toolbar)
            addView(Button(context).apply {
                id = R.id.btnAddHoliday
                setText(R.string.holidays_add)
                setOnClickListener { showForm(null) }
            })
            addView(ScrollView(context).apply { addView(list) })
        }
        setContentView(root)
        // The toolbar is made the action bar only after it is part of the content view.
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { navigateBack() }
        // Collection runs in lifecycleScope until the activity is destroyed.
        lifecycleScope.launch {
            plannerViewModel.holidays.collect { holidays -> showHolidays(holidays) }
        }
    }

    private fun showHolidays(holidays: List<Holiday>) {
        // Old rows are cleared first, so the list mirrors only the latest emission.
        list.removeAllViews()
        // Converts 16 dp to pixels. For example, a density of 2.0 gives 32 px.
        val padding = (16 * resources.displayMetrics.density).toInt()
        // Sorted ascending by startDate, whatever order the flow delivers.
        for (holiday in holidays.sortedBy { it.startDate }) {
            list.addView(TextView(this).apply {
                // A null name shows as an empty first line.
                text = "${holiday.name.orEmpty()}\n${holiday.startDate} – ${holiday.endDate}"
                setPadding(padding, padding, padding, padding)
                setOnClickListener { showForm(holiday) }
                setOnLongClickListener {
                    AlertDialog.Builder(context)
                        .setMessage(getString(R.string.label_delete) + " " + holiday.name.orEmpty() + "?")
                        .setPositiveButton(R.string.label_delete) { _, _ -> plannerViewModel.deleteHoliday(holiday) }
                        .setNegativeButton(R.string.label_cancel, null)
                        .show()
                    // Returning true consumes the long press, so the tap handler does not also
                    // run.
                    true
                }
            })
        }
    }

    /** The add (holiday null) or edit form: name, first day and last day. */
    private fun showForm(holiday: Holiday?) {
        // Editing loads the stored holiday by id. Adding seeds the view model with today through
        // today plus 7, all day. For example, opened on the 10th, the span is the 10th to the
        // 17th.
        if (holiday != null) {
            holidayViewModel.loadHolidayById(holiday.id)
        } else {
            holidayViewModel.setStartDate(LocalDate.now())
            holidayViewModel.setEndDate(LocalDate.now().plusDays(7))
            holidayViewModel.setAllDay(true)
        }
        val name = EditText(this).apply {
            id = R.id.etHolidayName
            setText(holiday?.name.orEmpty())
        }
        // The button shows the holiday's date or the same default. The picker opens on the view
        // model's current value instead.
        val start = dateButton(R.id.btnHolidayStart, holiday?.startDate ?: LocalDate.now(), { holidayViewModel.getStartDate().value }) { holidayViewModel.setStartDate(it) }
        val end = dateButton(R.id.btnHolidayEnd, holiday?.endDate ?: LocalDate.now().plusDays(7), { holidayViewModel.getEndDate().value }) { holidayViewModel.setEndDate(it) }
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(name)
            addView(start)
            addView(end)
        }
        // The positive button gets no listener here. Its click is replaced after show(), so
        // AlertDialog does not dismiss it automatically.
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.label_holidays)
            .setView(form)
            .setPositiveButton(R.string.holidays_save, null)
            .setNegativeButton(R.string.label_cancel, null)
            .show()
        // A refused form (a blank name) stays open with what was typed, as the other forms do.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // The outcome is picked by whether a holiday was passed. A new one is created with the
            // typed name, while an existing one is saved over the loaded values.
            holidayViewModel.viewModelScope.launch {
                val text = name.text.toString()
                val saved = if (holiday == null) holidayViewModel.createHoliday(text) else holidayViewModel.saveHoliday(text)
                // The dialog closes only on a true result. Otherwise a toast asks for the required
                // fields.
                if (saved) dialog.dismiss()
                else Toast.makeText(this@HolidayManagerActivity, R.string.error_fill_required_fields, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * shown is the initial label only. date() is read on each click, so the picker opens on the
     * latest value.
     */
    private fun dateButton(viewId: Int, shown: LocalDate, date: () -> LocalDate, onDate: (LocalDate) -> Unit): Button =
        Button(this).apply {
            id = viewId
            text = shown.toString()
            setOnClickListener {
                val current = date()
                // DatePickerDialog counts months from 0. For example, 5 March opens as month 2 and
                // is read back as 2 + 1 = 3.
                DatePickerDialog(context, { _, year, month, day ->
                    val picked = LocalDate.of(year, month + 1, day)
                    onDate(picked)
                    // Both the view model, through onDate, and the button's label get the picked
                    // date.
                    text = picked.toString()
                }, current.year, current.monthValue - 1, current.dayOfMonth).show()
            }
        }
}
