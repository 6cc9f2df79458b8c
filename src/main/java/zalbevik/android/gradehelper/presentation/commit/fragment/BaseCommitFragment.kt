/*
 * Abstract Fragment base that gives commit screens shared helpers: hiding the soft keyboard,
 * starting AppTracker with the host application, and showing a ValueDialogFragment.
 */
package zalbevik.android.gradehelper.presentation.commit.fragment

import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import app.value.ValueDialogFragment
import tracking.AppTracker

abstract class BaseCommitFragment : Fragment() {
    companion object {
        const val MAX_SPAN = 8
    }

    protected open fun hideKeyboard() {
        val view = requireActivity().currentFocus
        // Nothing happens when no view in the activity has focus, because the window token is
        // taken from the focused view.
        view?.let {
            (requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(
                it.windowToken, 0
            )
        }
    }

    protected fun initializeApplication() {
        // Does nothing when the fragment is detached and activity is null.
        activity?.application?.let { AppTracker.initialize(it) }
    }

    protected fun showDialog(message: Int?) {
        // requireActivity throws if the fragment is detached, and the dialog is tagged with its
        // class's simple name.
        ValueDialogFragment.newInstance(message).show(
            requireActivity().supportFragmentManager,
            ValueDialogFragment::class.java.simpleName
        )
    }
}
