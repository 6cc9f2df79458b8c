/*
 * Shows the user's planners in a list and lets them create, select, rename or delete them, using a
 * view model built from the application's repositories. onCreate inflates the layout, wires the
 * list adapter and the add button, installs the scroll and window-inset listeners, then starts
 * observePlanners, which pushes each new view-model state to the adapter. Tapping a row opens an
 * options sheet that chains into the rename dialog, the delete confirmation or a direct write of
 * the selected id, and each failed write ends in showErrorDialog. Because the activity draws edge
 * to edge, applyWindowInsets shifts the toolbar, button and list away from the system bars.
 */
package zalbevik.android.gradehelper.settings

import android.os.Bundle
import android.text.InputType
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onShow
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.material.elevation.SurfaceColors
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.BaseActivity
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.utilities.MyApplication
import zalbevik.android.gradehelper.utilities.ThemeHelper
import adapters.PlannersAdapter
import databinding.ActivityPlannersBinding
import app.dialog.ConfirmationDialog as DialogUtils
import util.ext.animateBackgroundColor as animateBackground
import util.ext.applyNavigationBarStyle
import util.ext.setBottomMargin as setMarginBottom
import util.ext.setTopMargin as setMarginTop
import util.ext.setPaddingBottom
import util.ext.setPaddingLeft
import util.ext.setPaddingRight
import livedata.initLiveData
import app.repository.AuthRepository
import app.planner.storage.RealmManager
import app.planner.storage.listUserDirectories
import app.viewmodel.PlannerViewModel
import app.viewmodel.PlannerViewModelFactory
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import java.time.LocalDateTime
import java.util.UUID

class PlannersActivity : BaseActivity() {
    private lateinit var authRepo: AuthRepository
    private lateinit var appRepo: RealmManager
    private lateinit var binding: ActivityPlannersBinding

    private lateinit var listAdapter: PlannersAdapter
    /**
     * Holds the latest isRealmSyncing flag from the UI state, false when that flag is null, and is
     * passed to the adapter as its sync argument.
     */
    private var hasPlanners: Boolean = false
    /**
     * Created lazily on first access through the factory, which gets the application and the
     * planner and term repositories from MyApplication.
     */
    private val viewModel by viewModels<PlannerViewModel> {
        PlannerViewModelFactory(
            application = application,
            plannerRepository = (application as MyApplication).plannerRepository,
            termRepository = (application as MyApplication).termRepository
        )
    }

    private fun observePlanners() {
        // repeatOnLifecycle cancels collection when the activity drops below STARTED and restarts
        // it on the next start, so the adapter is only updated while the screen is visible.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Combining with the user flow resubmits the current state each time the user
                // emits, although the user value itself is ignored.
                combine(
                    viewModel.uiState,
                    authRepo.user
                ) { uiState, _ ->
                    hasPlanners = uiState.isRealmSyncing ?: false

                    // A null planner list is submitted as empty, so the adapter always gets a
                    // non-null list.
                    listAdapter.submitPlanners(
                        planners = uiState.planners ?: emptyList(),
                        sync = hasPlanners,
                        selectedPlannerId = uiState.selectedPlannerId
                    )
                }.collect()
            }
        }
    }

    private fun applyWindowInsets(
        bottomNavHeight: Int,
        initialPaddingLeft: Int,
        initialPaddingRight: Int,
        initialPaddingBottom: Int,
        windowInsets: WindowInsetsCompat
    ): WindowInsetsCompat {
        // System-bar insets drive the vertical offsets, while navigation-bar insets drive the
        // list's side padding.
        val systemBarsInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
        val additionalSystemBarsInsets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars())
        val toolbarLayoutParams = binding.toolbar.layoutParams

        if (toolbarLayoutParams is ConstraintLayout.LayoutParams) {
            // Pushes the toolbar below the status bar, for example a 24 px top inset gives a 24 px
            // top margin.
            toolbarLayoutParams.setMarginTop(systemBarsInsets.top)
        }

        binding.fab.layoutParams?.let {
            if (it is ConstraintLayout.LayoutParams) {
                // The button's original margin plus the bottom inset keeps it above the navigation
                // bar: a 16 px margin and a 48 px inset give 64 px.
                it.setMarginBottom(bottomNavHeight + systemBarsInsets.bottom)
            }
        }
        // Adds insets to the padding captured in onCreate rather than the current padding, so
        // repeated inset passes do not keep growing it.
        binding.recyclerView.apply {
            setPaddingLeft(initialPaddingLeft + additionalSystemBarsInsets.left)
            setPaddingRight(initialPaddingRight + additionalSystemBarsInsets.right)
            setPaddingBottom(initialPaddingBottom + systemBarsInsets.bottom)
        }
        // The insets are returned unchanged.
        return windowInsets
    }

    private fun showPlannerOptions(selectedPlannerId: String) {
        val dialog = MaterialDialog(this).apply {
            customView(R.layout.dialog_database_manager, scrollable = false)
            cornerRadius(res = R.dimen.bottom_sheet_corner_radius)
        }

        dialog.getCustomView().apply {
            // Each button dismisses the sheet first, so the follow-up dialog or write does not
            // open on top of it.
            findViewById<View>(R.id.btn_select).setOnClickListener {
                dialog.dismiss()
                saveSelectedPlanner(selectedPlannerId)
            }
            findViewById<View>(R.id.btn_rename).setOnClickListener {
                dialog.dismiss()
                showRenameDialog(selectedPlannerId)
            }
            findViewById<View>(R.id.btn_delete).setOnClickListener {
                dialog.dismiss()
                showDeleteConfirmation(selectedPlannerId)
            }
        }

        dialog.show()
    }

    private fun showRenameDialog(selectedPlannerId: String) {
        val dialog = MaterialDialog(this).apply {
            customView(R.layout.dialog_edittext, scrollable = true)
            cornerRadius(res = R.dimen.bottom_sheet_corner_radius)
            title(R.string.general_rename_diary)
            negativeButton(R.string.label_cancel)
            positiveButton(R.string.label_rename) {
                val userInput =
                    it.findViewById<TextInputEditText>(R.id.et_input).text.toString()
                // Empty or whitespace-only input shows an error instead of renaming; other text is
                // passed on as typed, without trimming.
                if (userInput.isBlank()) {
                    showErrorDialog(R.string.database_manager_invalid_input)
                } else lifecycleScope.launch {
                    val renamed = viewModel.renamePlanner(
                        plannerId = selectedPlannerId,
                        plannerName = userInput
                    )
                    // The suspend call reports success as a Boolean, and false becomes a generic
                    // error dialog.
                    if (!renamed) {
                        showErrorDialog(R.string.message_error)
                    }
                }
            }
        }

        dialog.getCustomView().apply {
            findViewById<TextInputLayout>(R.id.textField).setHint(R.string.label_planner)
            val textInput = findViewById<TextInputEditText>(R.id.et_input)
            textInput.inputType = InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            // The current name is loaded asynchronously and fills the field when it arrives; a
            // missing planner leaves the field empty.
            lifecycleScope.launch {
                val planner = viewModel.getPlannerById(selectedPlannerId)
                textInput.setText(planner?.name ?: "")
            }
        }

        // Focus is requested only once the dialog is shown, so the cursor lands in the input
        // field.
        dialog.onShow {
            it.getCustomView().findViewById<TextInputEditText>(R.id.et_input).requestFocus()
        }

        dialog.show()
    }

    private fun showCreateDialog() {
        val dialog = MaterialDialog(this).apply {
            customView(R.layout.dialog_edittext, scrollable = true)
            cornerRadius(res = R.dimen.bottom_sheet_corner_radius)
            title(R.string.general_create_diary)
            negativeButton(R.string.label_cancel)
            positiveButton(R.string.label_create) {
                val userInput =
                    it.findViewById<TextInputEditText>(R.id.et_input).text.toString()
                // Uses the same blank check as renaming, so a name of only spaces is rejected.
                if (userInput.isBlank()) {
                    showErrorDialog(R.string.database_manager_invalid_input)
                } else lifecycleScope.launch {
                    // Each new planner gets a random UUID string as its id, the typed name and the
                    // current local time.
                    val newPlanner = Planner(
                        UUID.randomUUID().toString(),
                        userInput,
                        LocalDateTime.now()
                    )
                    val created = viewModel.savePlanner(newPlanner)
                    if (!created) {
                        showErrorDialog(R.string.message_error)
                    }
                }
            }
        }

        dialog.getCustomView().apply {
            findViewById<TextInputLayout>(R.id.textField).setHint(R.string.label_planner)
            val textInput = findViewById<EditText>(R.id.et_input)
            textInput.inputType = InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        }

        dialog.onShow {
            it.getCustomView().findViewById<TextInputEditText>(R.id.et_input).requestFocus()
        }

        dialog.show()
    }

    private fun showDeleteConfirmation(selectedPlannerId: String) {
        DialogUtils.create(
            context = this,
            icon = R.drawable.ic_delete_outline,
            title = R.string.homework_delete_dialog_title,
            message = R.string.database_manager_delete_dialog_content,
            positive = R.string.label_delete,
            onPositive = {
                it.dismiss()
                lifecycleScope.launch {
                    // Comparing with true treats a null result the same as false, so both show the
                    // error dialog.
                    val deleted = viewModel.removePlanner(selectedPlannerId) == true
                    if (!deleted) {
                        showErrorDialog(R.string.message_error)
                    }
                }
            },
            negative = R.string.label_cancel,
            destructive = true,
        ).show()
    }

    /**
     * The getter resolves the colour on every access instead of caching it.
     */
    private val surface2ColorValue: Int
        get() = SurfaceColors.SURFACE_2.getColor(this)

    private val surface0ColorValue: Int
        get() = SurfaceColors.SURFACE_0.getColor(this)

    private fun showErrorDialog(contentRes: Int) {
        val errorDialog = MaterialDialog(this).apply {
            cornerRadius(res = R.dimen.bottom_sheet_corner_radius)
            title(R.string.database_manager_dialog_title_error)
            message(contentRes)
            positiveButton(R.string.label_close)
        }
        errorDialog.show()
    }

    /**
     * Writes the selection straight to the planner repository on the lifecycle scope, so the write
     * is cancelled if the activity is destroyed first.
     */
    private fun saveSelectedPlanner(plannerId: String) {
        lifecycleScope.launch {
            (application as MyApplication).plannerRepository.setSelectedPlannerId(plannerId)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so the window is set up to draw behind the system bars,
        // which is what makes the inset handling below necessary.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        ThemeHelper.applyTo(this)
        authRepo = (application as MyApplication).authRepository
        appRepo = (application as MyApplication).settingsRepository

        binding = ActivityPlannersBinding.inflate(layoutInflater)
        val v = binding.root
        setContentView(v)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        binding.fab.setOnClickListener {
            showCreateDialog()
        }

        // Only row selection has behaviour; it opens the options sheet for that planner's id.
        listAdapter = PlannersAdapter().apply {
            setOnPlannerSelected { planner ->
                showPlannerOptions(planner)
            }
            setOnDialogDismissed {
                // Do nothing
            }
            setOnItemMoved {
                // Do nothing
            }
            setOnItemSwiped {
                // Do nothing
            }
            setOnItemLongPressed {
                // Do nothing
            }
        }

        binding.recyclerView.adapter = listAdapter
        binding.recyclerView.layoutManager = LinearLayoutManager(this)

        initLiveData(this)

        applyNavigationBarStyle(true, surface0ColorValue)
        // Ignores purely horizontal scrolls; otherwise the root background is surface 2 whenever
        // the list is scrolled away from the top and surface 0 at offset 0, for example offset 120
        // gives surface 2.
        binding.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (dy != 0) {
                    val scrolledY = recyclerView.computeVerticalScrollOffset()
                    val color = if (scrolledY == 0) surface0ColorValue else surface2ColorValue
                    v.animateBackground(color)
                }
            }
        })
        v.setBackgroundColor(surface0ColorValue)
        binding.recyclerView.setBackgroundColor(surface0ColorValue)

        // Padding and the button margin are read once before any insets apply, and the listener
        // adds insets to these base values.
        val initialPaddingLeft = binding.recyclerView.paddingLeft
        val initialPaddingRight = binding.recyclerView.paddingRight
        val initialPaddingBottom = binding.recyclerView.paddingBottom
        // Falls back to 0 when the button's layout params carry no margins.
        val bottomNavHeight = (binding.fab.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0

        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, windowInsets ->
            applyWindowInsets(
                bottomNavHeight = bottomNavHeight,
                initialPaddingLeft = initialPaddingLeft,
                initialPaddingRight = initialPaddingRight,
                initialPaddingBottom = initialPaddingBottom,
                windowInsets = windowInsets
            )
        }
        // Started last, after the adapter and binding it writes to exist.
        observePlanners()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            // The toolbar's up arrow finishes the activity instead of navigating to a parent.
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so cardHiddenState is refreshed from the user directories each time
        // the screen returns to view: true when any exist, false when none do.
        viewModel.cardHiddenState.value = listUserDirectories(this).isNotEmpty()
    }
}
