package zalbevik.android.gradehelper.presentation.timetable.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import app.timetable.LessonWithOccurrenceIdAndDate
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import nj.EntityNavigator
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.utilities.MyApplication

/**
 * The sheet a tap on a lesson opens: its name, day and time, room, teachers and note, and an
 * Edit button that opens the lesson's editor (entity type 3).
 */
class LessonBottomSheetDialogFragment : BottomSheetDialogFragment() {

    private var lesson: LessonWithOccurrenceIdAndDate? = null

    fun setLesson(lesson: LessonWithOccurrenceIdAndDate) {
        this.lesson = lesson
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val padding = (16 * resources.displayMetrics.density).toInt()
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        val item = lesson ?: return layout.also { dismissAllowingStateLoss() }
        val lines = listOf(
            item.lessonName.orEmpty(),
            "${item.date} · ${item.formatRange(context, MyApplication.getLocale(context))}",
            item.lesson.room,
            item.lesson.teachers?.mapNotNull { it.name }?.joinToString(", "),
            item.lesson.note
        )
        lines.filterNot { it.isNullOrBlank() }.forEachIndexed { index, text ->
            layout.addView(TextView(context).apply {
                this.text = text
                textSize = if (index == 0) 20f else 14f
            })
        }
        layout.addView(Button(context).apply {
            setText(R.string.label_edit)
            setOnClickListener {
                EntityNavigator.open(requireActivity(), bundleOf("entity_type" to 3, "entity_id" to item.lesson.id))
                dismiss()
            }
        })
        return layout
    }
}
