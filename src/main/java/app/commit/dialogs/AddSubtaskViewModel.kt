package app.commit.dialogs

import androidx.lifecycle.ViewModel

/**
 * The subtask being edited in AddSubtaskBottomSheetFragment; id is null for a new one.
 */
class AddSubtaskViewModel : ViewModel() {
    var id: String? = null
    var title: String? = null
    var isCompleted: Boolean = false
}
