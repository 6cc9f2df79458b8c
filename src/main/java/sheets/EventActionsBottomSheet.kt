/*
 * Builds a bottom sheet of text rows in code, one per action allowed for the event given to
 * setEvent. Tapping a row dismisses the sheet and passes that event and action to the listener
 * from setOnActionSelectedListener. Both live in plain fields, so they must be set before the
 * sheet is shown, and a recreated sheet has neither.
 */
package sheets

import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.dialog.BaseBottomSheet
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Event
import zalbevik.android.gradehelper.realm.Exam

/** The actions on one agenda or calendar event; the chosen one goes to the listener. */
class EventActionsBottomSheet : BaseBottomSheet() {

    /**
     * The enum order is not the row order; the rows are listed in onCreateView.
     */
    enum class Action { DONE, SHARE, EDIT, DELETE, ARCHIVE, ATTACHMENTS }

    private var event: Event? = null
    /**
     * While this is null, a tap only dismisses the sheet.
     */
    private var listener: ((Event, Action) -> Unit)? = null

    fun setEvent(event: Event) {
        this.event = event
    }

    fun setOnActionSelectedListener(listener: (Event, Action) -> Unit) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // Recreated without its event (after a process restart): nothing to act on.
        val current = event ?: return list.also { dismissAllowingStateLoss() }
        // Pairs of action and label. The DONE and ARCHIVE labels name the opposite of the event's
        // current state, so a done event offers the not-done label.
        val rows = buildList {
            // Exams have no done state.
            if (current !is Exam) add(Action.DONE to if (current.isDone) R.string.event_action_not_done else R.string.event_action_done)
            add(Action.EDIT to R.string.event_action_edit)
            add(Action.SHARE to R.string.label_share)
            add(Action.ATTACHMENTS to R.string.event_action_attachments)
            add(Action.ARCHIVE to if (current.isArchived) R.string.event_action_unarchive else R.string.event_action_archive)
            add(Action.DELETE to R.string.label_delete)
        }
        // 16dp in pixels for this display; at density 2.625 that is 42 px vertically and 63 px (42
        // * 3 / 2) at the sides.
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics).toInt()
        // Resolves the theme's selectable background, so the rows show touch feedback.
        val selectable = TypedValue().also {
            context.theme.resolveAttribute(android.R.attr.selectableItemBackground, it, true)
        }
        for ((action, label) in rows) {
            list.addView(TextView(context).apply {
                setText(label)
                textSize = 16f
                gravity = Gravity.CENTER_VERTICAL
                setPadding(padding * 3 / 2, padding, padding * 3 / 2, padding)
                setBackgroundResource(selectable.resourceId)
                setOnClickListener {
                    // The sheet dismisses first. The listener receives the event captured when the
                    // rows were built, not one from a later setEvent.
                    dismiss()
                    listener?.invoke(current, action)
                }
            })
        }
        return list
    }
}
