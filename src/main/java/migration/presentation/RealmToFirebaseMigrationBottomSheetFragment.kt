/*
 * Shows a bottom sheet that tracks a WorkManager unique work, named after
 * RealmSyncMigrationWorker's class, and draws its status in Compose. onCreateDialog inflates the
 * view binding and sets it as content. bindView then colors the card, installs the Compose tree
 * and pads for system bars. setDialogListeners locks the sheet open and sends back presses to a
 * confirmation dialog. The sheet closes through dismissAllowed in two cases: when the work reports
 * SUCCEEDED, or when the user confirms that dialog.
 */
package migration.presentation

import android.app.Dialog
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.LiveData
import androidx.work.WorkInfo
import androidx.work.WorkManager

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.worker.RealmSyncMigrationWorker

import app.dialog.BaseBottomSheet
import databinding.MigrationBottomSheetBinding
import app.dialog.ConfirmationDialog as DialogFactory
import theme.AppFonts
import theme.AppTheme
import theme.primaryTextColor
import theme.secondaryTextColor
import app.livedata.ThemeAttributes
import util.ext.applyBackgroundColor
import util.ext.setPaddingBottom

/**
 * Bottom sheet fragment that shows the migration status.
 */
internal class RealmToFirebaseMigrationBottomSheetFragment :
    BaseBottomSheet(expandOnShow = true, skipCollapsed = true){
    /**
     * Null until onCreateDialog inflates the layout; getBinding uses !!, so any call before that
     * throws.
     */
    private var binding: MigrationBottomSheetBinding? = null

    /**
     * Composable to show the dialog with the loading status.
     */
    @Composable
    private fun LoadingView(
        title: String,
        modifier: Modifier = Modifier
    ) {
        // Rounded surfaceVariant card inset 24dp on each side; the enqueued and running states
        // both use it and differ only in the title string.
        Surface(
            modifier = modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp),
            shape = RoundedCornerShape(24.dp),
            color = MaterialTheme.colorScheme.surfaceVariant
        ){
            LoadingViewContent(title)
        }
    }

    @Composable
    private fun LoadingViewContent(title: String) {
        Column (
            Modifier
                .padding(horizontal = 24.dp, vertical = 16.dp)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally)
        {

            Text(
                text = title,
                modifier = Modifier.padding(bottom = 16.dp),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 16.sp,
                fontFamily = AppFonts.productSansFamily
            )

            // Fixed 32dp spinner centered under the title inside the card's column.
            CircularProgressIndicator(
                modifier = Modifier
                    .size(32.dp)
                    .wrapContentHeight(Alignment.CenterVertically)
                    .align(Alignment.CenterHorizontally)
            )
        }
    }

    @Composable
    private fun MainView(
        state: WorkInfo?,
        modifier: Modifier = Modifier
    ) {
        // When no WorkInfo has arrived yet, all four flags are false and only the title, body and
        // spacer show. The same holds for BLOCKED and CANCELLED states.
        val isRunning = state?.state == WorkInfo.State.RUNNING
        val isEnqueued = state?.state == WorkInfo.State.ENQUEUED
        val isFailed = state?.state == WorkInfo.State.FAILED
        val isSucceeded = state?.state == WorkInfo.State.SUCCEEDED

        // Close the sheet once the migration worker has succeeded
        if (isSucceeded) {
            // SideEffect runs after every successful composition while the state is SUCCEEDED, so
            // dismissAllowed can run more than once if the view recomposes before the sheet is
            // gone.
            SideEffect {
                dismissAllowed()
            }
        }

        Column(
            modifier = modifier
                .fillMaxWidth()
                .wrapContentHeight(Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = stringResource(R.string.migration_cloud_sync_dialog_title),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                color = primaryTextColor(),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                fontFamily = AppFonts.productSansFamily,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp)
                    .padding(top = 40.dp, bottom = 16.dp)
            )

            // On failure the body text is dropped and the failed-state message below takes its
            // place.
            if (!isFailed) {
                Text(
                    text = stringResource(R.string.migration_cloud_sync_dialog_body),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp)
                        .padding(bottom = 32.dp),
                    color = secondaryTextColor(),
                    fontSize = 16.sp,
                    fontFamily = AppFonts.productSansFamily
                )
            }

            // ENQUEUED and RUNNING exclude each other, so at most one loading card is visible.
            // Going from enqueued to running shrinks one card while the other expands, each over
            // 300 ms.
            AnimatedVisibility(visible = isEnqueued,
                enter = expandVertically(
                    animationSpec = tween(300)
                ),
                exit = shrinkVertically(
                    animationSpec = tween(300)
                )){
                EnqueuedStateContent()
            }

            AnimatedVisibility(visible = isRunning,
                enter = expandVertically(
                    animationSpec = tween(300)
                ),
                exit = shrinkVertically(
                    animationSpec = tween(300)
                )){
                RunningStateContent()
            }

            // Uses AnimatedVisibility's default enter and exit transitions, not the 300 ms tweens
            // used above.
            AnimatedVisibility(visible = isFailed){
                Text(
                    text = stringResource(R.string.migration_cloud_sync_dialog_state_failed),
                    fontSize = 16.sp,
                    fontFamily = AppFonts.productSansFamily
                )
            }

            Spacer(Modifier.height(24.dp))
        }
    }

    @Composable
    private fun ColumnScope.EnqueuedStateContent() {
        LoadingView(
            title = stringResource(R.string.migration_cloud_sync_dialog_state_enqueued),
            modifier = Modifier.padding(bottom = 16.dp)
        )
    }

    @Composable
    private fun ColumnScope.RunningStateContent() {
        LoadingView(
            title = stringResource(R.string.migration_cloud_sync_dialog_state_running),
            modifier = Modifier.padding(bottom = 16.dp)
        )
    }

    /**
     * Binds the dialog view.
     */
    private fun bindView(dialog: Dialog) {
        // Set the background color
        getBinding().background.applyBackgroundColor(
            ThemeAttributes.resolveAttributeData(
                context = dialog.context,
                attrRes = R.attr
                    .colorSurface
            )
        )
        // Update the bottom sheet color
        getBinding().cardView.apply{
            // Card fill and stroke both get getOutlineColor(), so the border draws in the same
            // color as the fill.
            setCardBackgroundColor(
                getOutlineColor()
            )

            strokeColor = getOutlineColor()

        }
        // Build the compose view
        getBinding().composeView.setContent {
            BindViewContent()
        }
        // Apply the bottom window insets as padding
        val initialBottomPadding = getBinding().container.paddingBottom
        // The base padding is read once, before the listener is attached. Each insets dispatch
        // therefore sets base plus inset instead of adding to the last result. For example, with
        // 16px base and a 48px navigation bar, every pass sets 64px, not 64 then 112.
        ViewCompat.setOnApplyWindowInsetsListener(getBinding().container) { view, windowInsets ->
            fun applyInsetsPadding(initialBottomPadding: Int): WindowInsetsCompat {
                val insets = windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars())
                view.setPaddingBottom(initialBottomPadding + insets.bottom)
                // The insets are returned unconsumed, so child views can still read them.
                return windowInsets
            }
            applyInsetsPadding(initialBottomPadding)
        }
    }

    @Composable
    private fun BindViewContent(){
        // Queries the unique work registered under the worker class's fully qualified name. Work
        // enqueued under any other name is not seen here.
        val workerStatus = observeWorkerStatusByUniqueName(
            WorkManager.getInstance(requireContext())
                .getWorkInfosForUniqueWorkLiveData(
                    RealmSyncMigrationWorker::class.java.name
                ))
        // AppTheme wraps MainView so that MaterialTheme colors and the primary and secondary text
        // colors resolve inside it.
        AppTheme {
            MainView(
                state = workerStatus
            )
        }
    }

    private fun setDialogListeners(dialog: Dialog) {
        // Setup auto-expand listener
        dialog.setOnShowListener {
            // Casts the shown dialog to BottomSheetDialog. If super.onCreateDialog returns another
            // Dialog type, this throws ClassCastException.
            val bottomSheetDialog = it as BottomSheetDialog
            val bottomSheet = bottomSheetDialog
                .findViewById<View>(R.id.design_bottom_sheet)
            if (bottomSheet != null) {
                val behavior = BottomSheetBehavior.from(bottomSheet)
                // Expanded, not hideable and not draggable: the user cannot swipe the sheet away.
                // With the back key overridden below, only success or a confirmed close dismisses
                // it.
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                behavior.skipCollapsed = true
                behavior.isHideable = false
                behavior.isDraggable = false
            }
        }
        // Set a back button listener
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                // Only key-up of back opens the confirmation and is consumed, so one press opens
                // one dialog. All other key events return false and follow default handling.
                showDismissDialog()
                true
            } else false
        }
    }

    private fun showDismissDialog(){
        // When the fragment has no context, nothing is shown and the sheet stays open.
        context?.let { context ->
            DialogFactory.create(
                context = context,
                icon = R.drawable.ic_arrow_u_left_top,
                title = R.string.migration_cloud_sync_dismiss_title,
                message = R.string.migration_cloud_sync_dismiss_body,
                positive = R.string.label_close,
                onPositive = ::onDismissConfirmed,
                negative = R.string.label_cancel,
                cancelable = true
            ).show()
        }
    }

    /**
     * The confirmation dialog passed in is not needed. Closing goes through dismissAllowed, the
     * same call used when the work succeeds.
     */
    private fun onDismissConfirmed(dialog: Dialog){
        dismissAllowed()
    }


    /**
     * Valid only after onCreateDialog has assigned binding.
     */
    private fun getBinding(): MigrationBottomSheetBinding = binding!!

    @Composable
    private fun observeWorkerStatusByUniqueName(
        workStatusLiveData: LiveData<List<WorkInfo>>
    ): WorkInfo? {
        // The initial emptyList makes the first composition return null before the LiveData emits.
        // When several WorkInfo entries exist for the name, only the first is shown.
        val statusList by workStatusLiveData.observeAsState(emptyList())
        return statusList.firstOrNull()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        // Sets the default color to the navigation bar
        val window = dialog.window
        val context = context
        // The navigation bar gets colorSurface only when both the window and the context exist;
        // otherwise it keeps its existing color.
        if (window != null && context != null) {
            window.navigationBarColor =
                ThemeAttributes.resolveAttributeData(
                    context = context,
                    attrRes = R.attr.colorSurface
                )
        }

        // Inflate the dialog layout
        binding = MigrationBottomSheetBinding.inflate(
            LayoutInflater.from(dialog.context)
        )
        // binding must be assigned before this line, because setContentView, bindView and the
        // listeners all reach the views through getBinding.
        dialog.setContentView(getBinding().root)
        // Configure the dialog view
        bindView(dialog = dialog)
        // Set the dialog listeners
        setDialogListeners(dialog = dialog)

        return dialog
    }
}
