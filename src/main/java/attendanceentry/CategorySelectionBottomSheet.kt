package attendanceentry

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.viewModels
import app.viewmodel.AttendanceViewModel
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import zalbevik.android.gradehelper.R

/**
 * Sheet listing the attendance categories; the chosen one carries a check mark. Tapping one writes
 * it to the parent fragment's AttendanceViewModel and closes the sheet.
 */
class CategorySelectionBottomSheet : BottomSheetDialogFragment() {

    // Shared with the entry form, which shows this sheet as its child.
    private val viewModel: AttendanceViewModel by viewModels(ownerProducer = { requireParentFragment() })

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val padding = (24 * resources.displayMetrics.density).toInt()
        val list = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, padding / 2, 0, padding)
        }
        val selected = viewModel.getCategoryLiveData().value
        for (category in viewModel.getCategories()) {
            list.addView(TextView(context).apply {
                setText(category.labelRes)
                textSize = 18f
                setPadding(padding, padding / 2, padding, padding / 2)
                if (category == selected) {
                    setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_circle_check_fill, 0)
                }
                setOnClickListener {
                    viewModel.setCategory(category)
                    dismiss()
                }
            })
        }
        return list
    }
}
