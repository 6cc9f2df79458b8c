/*
 * Creates PlannerTermsViewModel for ViewModelProvider, passing it the application and the planner
 * and term repositories.
 */
package app.viewmodel

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import app.repository.PlannerRepository
import app.repository.TermRepository

class PlannerViewModelFactory5(
    private val application: Application,
    private val plannerRepository: PlannerRepository,
    private val termRepository: TermRepository
) : ViewModelProvider.Factory {
    @Suppress("unchecked_cast")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Only PlannerTermsViewModel or a supertype passes, which keeps the cast valid. Other
        // classes throw IllegalArgumentException.
        if (modelClass.isAssignableFrom(PlannerTermsViewModel::class.java)) {
            return PlannerTermsViewModel(application, plannerRepository, termRepository) as T
        } else {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
