/*
 * Gives the sort sheet a GradesViewModel scoped to the hosting activity, so the sheet shares that
 * instance with the activity's other users.
 */
package app.subjects

import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import app.viewmodel.GradeViewModelFactory2
import app.viewmodel.GradesViewModel
import zalbevik.android.gradehelper.utilities.MyApplication

class SortBottomSheetFragment : SortBottomSheetFragment2() {

    /**
     * The factory is built lazily on first access, so the fragment must already be attached.
     */
    override val sortViewModel: GradesViewModel by activityViewModels<GradesViewModel>(
        factoryProducer = { this.createViewModelFactory() }
    )

    private fun createViewModelFactory(): ViewModelProvider.Factory {
        val application = (requireActivity().application)
        // Both repositories require the host's application to be MyApplication.
        val repository = (activity?.application as MyApplication).gradeRepository
        val termRepository = (activity?.application as MyApplication).termRepository
        return GradeViewModelFactory2(application, repository, termRepository)
    }

}
