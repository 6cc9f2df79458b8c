/*
 * A ViewModelProvider factory that passes its held application and repository to each
 * ProductStatusViewModel it creates; a requested class that fails the check throws.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import mi.AttachmentRepository

/**
 * Supplies ProductStatusViewModel with the billing repository.
 */
class BillingViewModelFactory(
    private val application: Application,
    private val repository: AttachmentRepository
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts supertypes, so asking for ViewModel itself yields a
        // ProductStatusViewModel.
        if (modelClass.isAssignableFrom(ProductStatusViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return ProductStatusViewModel(application, repository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
