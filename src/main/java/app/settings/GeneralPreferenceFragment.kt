/*
 * Shows the general settings screen as Compose content inside a fragment, and provides the dialogs
 * and navigation actions that the settings list reaches through the fragment instance it receives.
 * onCreate loads the stored default tab into defaultTabState. The default-tab dialog writes a new
 * choice to shared preferences and then updates that same state. The terms dialog fills a
 * TermAdapter from the view model once and, on save, persists the adapter's current terms in a
 * coroutine.
 */
package app.settings

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import androidx.core.content.edit

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.afollestad.materialdialogs.customview.customView
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.TermAdapter
import app.viewmodel.PlannerTermsViewModel
import app.viewmodel.PlannerViewModelFactory5
import kotlinx.coroutines.launch
import zalbevik.android.gradehelper.realm.Term
import zalbevik.android.gradehelper.utilities.MyApplication

import components.GeneralPreferenceList

import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.utilities.gradehelper.GradingSystemChooserActivity

import kotlinx.coroutines.flow.MutableStateFlow

import app.navigation.AppCategory

import settings.AppSettings

import theme.AppTheme as SchoolDiaryTheme

class GeneralPreferenceFragment : BaseFragment() {

    /**
     * Holds the current default tab, so readers of this flow see changes made by the dialog; it is
     * NONE until onCreate reads the stored value.
     */
    val defaultTabState = MutableStateFlow(AppCategory.NONE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Read before onCreateView, so the first composition already sees the stored tab.
        defaultTabState.value = AppCategory.fromPreference(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ComposeView(requireContext()).apply {
            setContent {
                SchoolDiaryTheme {
                    MainView()
                }
            }
        }
    }

    @Composable
    fun MainView(
        modifier: Modifier = Modifier
    ) {
        // Fed to the trailing Spacer, so the last list item can scroll clear of the navigation bar
        // instead of sitting under it.
        val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
        val scrollState = rememberScrollState()
        // Background changes once the content has been scrolled
        val animatedColor by animateColorAsState(
            targetValue = if (scrollState.value > 0) scrolledBackgroundColor() else backgroundColor(),
            label = ""
        )

        // Modifier order matters. The animated colour fills only the top padding behind the
        // toolbar and status bar, while the second background covers the scrolling area beneath
        // it, so scrolling recolours just that top strip.
        Column(
            modifier
                .background(animatedColor)
                .padding(top = toolbarHeight() + statusBarHeight() + 8.dp)
                .background(backgroundColor())
                .verticalScroll(scrollState)
                .windowInsetsPadding(WindowInsets.systemBars.only(WindowInsetsSides.Horizontal))
                .padding(vertical = 16.dp)
        ) {
            GeneralPreferenceList(this@GeneralPreferenceFragment, Modifier.padding(horizontal = 16.dp))

            Spacer(Modifier.height(bottomInset))
        }
    }

    fun showDefaultTabDialog() {
        val prefs = AppSettings.getPreferences(requireContext())
        // The dialog offers only these eight categories; NONE is never among them.
        val categories = listOf(
            AppCategory.HOME, AppCategory.AGENDA, AppCategory.CALENDAR, AppCategory.TIMETABLE,
            AppCategory.GRADES, AppCategory.SUBJECTS, AppCategory.ATTENDANCE, AppCategory.TEACHERS
        )
        // With nothing stored, this yields NONE's id; a category not in the list gives indexOf -1,
        // which means no preselected row.
        val id = prefs.getInt("pref_default_navigation_identifier", AppCategory.NONE.id)
        val category = AppCategory.fromId(id)

        // Create dialog
        MaterialDialog(requireContext()).apply {
            cornerRadius(res = R.dimen.bottom_sheet_corner_radius)
            title(R.string.settings_default_tab)
            positiveButton(R.string.label_select)
            negativeButton(R.string.label_cancel)

            listItemsSingleChoice(
                items = categories.map { getString(it.labelRes) },
                initialSelection = categories.indexOf(category)) { _, which, _ ->

                val selected = categories[which]

                // Writes under the same key read above, then pushes the choice into
                // defaultTabState, so the screen updates without rereading preferences.
                if (selected != AppCategory.NONE) {
                    prefs.edit {
                        putInt("pref_default_navigation_identifier", selected.id)
                    }
                    defaultTabState.value = selected
                }
            }
        }.show()
    }

    /**
     * Created lazily on first access; the factory casts the application to MyApplication, so any
     * other application class throws ClassCastException here.
     */
    private val termsViewModel: PlannerTermsViewModel by viewModels {
        val app = requireActivity().application as MyApplication
        PlannerViewModelFactory5(app, app.plannerRepository, app.termRepository)
    }

    /** The selected planner's terms: add, edit (name and dates), delete; saved together. */
    fun showTermsDialog() {
        val adapter = TermAdapter(requireActivity(), childFragmentManager)
        // The list is filled once, so edits in progress are not replaced by later emissions.
        termsViewModel.terms.observe(this, object : Observer<List<Term>> {
            override fun onChanged(value: List<Term>) {
                termsViewModel.terms.removeObserver(this)
                adapter.submitTerms(value)
            }
        })
        MaterialDialog(requireContext()).show {
            cornerRadius(res = R.dimen.bottom_sheet_corner_radius)
            title(R.string.settings_terms)
            // A new RecyclerView is built for each dialog and shares the adapter above, which
            // holds the edits made in the dialog.
            customView(view = RecyclerView(context).apply {
                layoutManager = LinearLayoutManager(context)
                this.adapter = adapter
            })
            negativeButton(R.string.label_cancel)
            // Only this callback reads the adapter, so cancelling discards every edit. The save
            // runs in the fragment's lifecycleScope, so it is cancelled if the fragment is
            // destroyed first.
            positiveButton(R.string.label_save) {
                lifecycleScope.launch { termsViewModel.saveTerms(adapter.getCurrentTerms()) }
            }
        }
    }

    /**
     * Launches the grading-system chooser as a separate activity; nothing is returned to this
     * fragment.
     */
    fun openGradingSystemChooser() {
        val intent = Intent(activity, GradingSystemChooserActivity::class.java)
        startActivity(intent)
    }
}
