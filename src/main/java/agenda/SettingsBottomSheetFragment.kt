/*
 * Shows a settings bottom sheet whose body is a Compose layout hosted inside a view-binding
 * layout. onCreateView inflates the binding, tints the content area and card from theme colors,
 * sets MainView as the Compose content and pads the bottom container for the system bars.
 * onCreateDialog gives the window's navigation bar the same surface color. The AgendaViewModel is
 * shared with the host activity and built through a factory that expects the activity's
 * application to be MyApplication.
 */
package agenda

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import zalbevik.android.gradehelper.utilities.MyApplication
import app.viewmodel.AgendaViewModel
import app.viewmodel.EventViewModelFactory
import theme.AppFonts
import theme.AppTheme
import theme.primaryTextColor as textColorPrimary
import com.google.android.material.elevation.SurfaceColors
import xi.SettingsBottomSheetBinding
import app.livedata.ThemeAttributes
import app.dialog.BaseBottomSheet
import util.ext.ViewUtils

class SettingsBottomSheetFragment : BaseBottomSheet(true, true) {

    /**
     * Set in onCreateView, so binding may only be read after that call, because the getter's !!
     * throws on null.
     */
    private var _binding: SettingsBottomSheetBinding? = null
    private val binding get() = _binding!!

    /**
     * Scoped to the activity, so other users of the same activity get the same instance, and the
     * factory is only asked when none exists yet.
     */
    val viewModel: AgendaViewModel by activityViewModels { createViewModelFactory }

    /**
     * Computed on every access. It needs an attached fragment, since requireActivity throws
     * otherwise, and the cast throws ClassCastException if the application is not MyApplication.
     */
    private val createViewModelFactory: ViewModelProvider.Factory
      get() {
            val application = requireActivity().application
            val repository = (activity?.application as MyApplication).eventRepository
            return EventViewModelFactory(application, repository)
        }

    val colorCardCompose: Color
        @Composable get() = Color(SurfaceColors.SURFACE_1.getColor(LocalContext.current))

    override fun onCreateView(
        layoutInflater: LayoutInflater,
        viewGroup: ViewGroup?,
        bundle: Bundle?
    ): View {
        // attachToParent is false because the fragment returns the root and the framework attaches
        // it.
        _binding = SettingsBottomSheetBinding.inflate(layoutInflater, viewGroup, false)

        ViewUtils.applyBackgroundColor(
            binding.contentLayout,
            ThemeAttributes.resolveColor(
                layoutInflater.context,
                zalbevik.android.gradehelper.R.attr.colorSurface
            )
        )
        // Fill and stroke get the same color, so the stroke does not stand out from the card body.
        binding.card.apply {
            setCardBackgroundColor(getOutlineColor())
            strokeColor = getOutlineColor()
        }
        binding.composeView.setContent {
            AppTheme {
                MainView()
            }
        }

        // Insets handling for system navigation bar
        val innerPb = binding.bottomContainer.paddingBottom
        // innerPb is read once, before the listener, so each inset pass starts from the layout's
        // own padding instead of adding to padding already applied. For example, 16 px of padding
        // plus a 48 px bar gives 64 px on every pass rather than growing to 112.
        ViewCompat.setOnApplyWindowInsetsListener(binding.bottomContainer) { v, insets ->
            val nb = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
            ViewUtils.updatePaddingBottom(v, innerPb + nb)
            // Insets are returned unconsumed, so child views still receive them.
            insets
        }
        return binding.root
    }

    @Composable
    fun MainView(modifier: Modifier = Modifier) {
        // Sections stack top to bottom, each with 24 dp side padding, separated by spacers of 12,
        // 24, 24 and 32 dp.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = modifier
        ) {
            // Title
            Text(
                text = stringResource(zalbevik.android.gradehelper.R.string.drawer_settings),
                fontSize = 20.sp,
                color = textColorPrimary(),
                fontFamily = AppFonts.productSansFamily,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp)
                    .padding(top = 40.dp, bottom = 16.dp)
            )

            Spacer(modifier = Modifier.height(12.dp))

            // Settings sections
            // Layout Section
            LayoutSection(
                modifier = Modifier.padding(horizontal = 24.dp)
            )

            Spacer(modifier = Modifier.height(24.dp))

            // View Section
            ViewSection(
                modifier = Modifier.padding(horizontal = 24.dp)
            )

            Spacer(modifier = Modifier.height(24.dp))

            // Filter Section
            FilterSection(
                modifier = Modifier.padding(horizontal = 24.dp)
            )

            Spacer(modifier = Modifier.height(32.dp))

            // Reset button
            ResetButton(
                modifier = Modifier.padding(horizontal = 24.dp)
            )
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        val window = dialog.window
        val context = context
        // If either the window or the context is null, the navigation bar keeps its default color.
        if (window != null && context != null) {
            window.navigationBarColor = ThemeAttributes.resolveColor(context, zalbevik.android.gradehelper.R.attr.colorSurface)
        }
        return dialog
    }
}
