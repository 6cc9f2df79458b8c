/*
 * Builds, in code, a radio group (never, rotation, and one button per RecurringPattern.Frequency),
 * an interval field and an OK button, and keeps them in step with LessonOccurrenceViewModel. The
 * repeat info LiveData picks the checked button and labels the rotation choice, while
 * patternLabels names the frequency buttons. User changes go back through setEnabled, setPattern,
 * setPatternFrequency and setPatternInterval.
 */
package zalbevik.android.gradehelper.presentation.commit.dialog

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import app.viewmodel.LessonOccurrenceViewModel
import app.viewmodel.TimetableViewModelFactory4
import settings.AppSettings
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.RecurringPattern
import zalbevik.android.gradehelper.realm.Timetable
import zalbevik.android.gradehelper.utilities.MyApplication
import java.text.MessageFormat

/**
 * The occurrence sheet's repeat page (action_general_to_repeat from the general page): never, the
 * timetable's own rotation, or every n days, weeks, months or years from the occurrence's date.
 * It edits the same activity-scoped LessonOccurrenceViewModel as the general page; OK goes back.
 */
class LessonOccurrenceRepeatFragment : Fragment() {

    private val viewModel: LessonOccurrenceViewModel by activityViewModels {
        val app = requireActivity().application as MyApplication
        TimetableViewModelFactory4(app, app.plannerRepository, app.timetableRepository, app.collaborativeRepository)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val padding = (16 * resources.displayMetrics.density).toInt()
        // Generated ids let the RadioGroup track which button is checked, and let the change
        // listener map a checked id back to its frequency.
        val never = RadioButton(context).apply { id = View.generateViewId(); setText(R.string.label_never) }
        val rotation = RadioButton(context).apply { id = View.generateViewId() }
        val frequencies = RecurringPattern.Frequency.entries.associateWith {
            RadioButton(context).apply { id = View.generateViewId() }
        }
        val choices = RadioGroup(context).apply {
            addView(never)
            addView(rotation)
            frequencies.values.forEach { addView(it) }
        }
        val interval = EditText(context).apply {
            hint = getString(R.string.occurrence_repeat_every)
            inputType = InputType.TYPE_CLASS_NUMBER
        }

        var filled = false
        viewModel.getRepeatInfo().observe(viewLifecycleOwner) { info ->
            info ?: return@observe
            // A WEEKLY timetable labels the choice with the every-n-weeks format filled with its
            // weekCount. A SHIFT timetable uses the lettered or numbered day string, chosen by the
            // timetable_rotation_schedule preference, which defaults to numbered.
            rotation.text = when (info.timetable.type) {
                Timetable.Type.WEEKLY -> MessageFormat.format(getString(R.string.format_every_n_weeks), info.timetable.weekCount)
                Timetable.Type.SHIFT -> getString(
                    when (AppSettings.RotationSchedule.fromValue(
                        AppSettings.getPreferences(context).getString("timetable_rotation_schedule", "numbered")
                    )) {
                        AppSettings.RotationSchedule.LETTERED -> R.string.timetable_repeat_on_lettered_day
                        else -> R.string.timetable_repeat_on_numbered_day
                    }
                )
            }
            val pattern = info.pattern
            // Not recurring checks never; recurring without a pattern means the timetable's own
            // rotation; otherwise the pattern's frequency button is checked. When this changes the
            // checked button, the group's listener below also runs and writes back to the view
            // model.
            choices.check(
                when {
                    !info.isRecurring -> never.id
                    pattern == null -> rotation.id
                    else -> frequencies.getValue(pattern.frequency).id
                }
            )
            // The field is filled only on the first update, so later updates never overwrite what
            // the user types. The stored value is n - 1: a pattern interval of 1 shows 2, and no
            // pattern shows 1.
            if (!filled) {
                filled = true
                interval.setText(((pattern?.interval ?: 0) + 1).toString())
            }
        }
        viewModel.patternLabels.observe(viewLifecycleOwner) { labels ->
            frequencies.forEach { (frequency, button) -> button.text = labels[frequency] }
        }

        choices.setOnCheckedChangeListener { _, checked ->
            val frequency = frequencies.entries.firstOrNull { it.value.id == checked }?.key
            // Any choice except never enables repeating. Never and rotation both clear the
            // pattern, because neither maps to a frequency.
            viewModel.setEnabled(checked != never.id)
            if (frequency == null) {
                viewModel.setPattern(null)
            } else if (viewModel.occurrence.value?.pattern?.frequency != frequency) {
                // The frequency is written only when it differs from the current one, so
                // re-checking it keeps the pattern. The frequency is set by its label (empty if
                // labels have not loaded), and the typed interval is then reapplied.
                viewModel.setPatternFrequency(viewModel.patternLabels.value?.get(frequency).orEmpty())
                setInterval(interval.text.toString())
            }
        }
        interval.doAfterTextChanged { setInterval(it.toString()) }

        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(choices)
            addView(interval)
            addView(Button(context).apply {
                setText(R.string.label_okay)
                // OK only pops the back stack, because each choice was already written to the
                // shared view model when it was made.
                setOnClickListener { findNavController().popBackStack() }
            })
        }
    }

    /** "Every n" units: the pattern keeps n - 1 (0 repeats every unit). */
    private fun setInterval(text: String) {
        // Empty, non-numeric or zero input is ignored, so the pattern keeps its last interval. For
        // example, typing 3 stores 2.
        text.toIntOrNull()?.takeIf { it >= 1 }?.let { viewModel.setPatternInterval(it - 1) }
    }
}
