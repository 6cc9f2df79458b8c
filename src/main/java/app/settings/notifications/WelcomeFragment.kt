/*
 * Shows the first setup screen, with a button that posts an empty fragment result under this
 * file's key to the activity's fragment manager. When the layout has the welcome image, Glide
 * loads a night or day drawable, chosen from the current UI mode, with a cross-fade. The root view
 * is padded to clear the top and side system bars.
 */
package app.settings.notifications

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.databinding.FragmentWelcomeBinding
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.Glide as GlideApp
import image.ImageLoadListener
import com.bumptech.glide.load.engine.DiskCacheStrategy

class WelcomeFragment : Fragment() {

    private var binding: FragmentWelcomeBinding? = null
    /**
     * Throws if read outside the span from onCreateView to onDestroyView.
     */
    private val b get() = binding!!

    private fun onNextClicked(view: View) {
        activity?.supportFragmentManager?.setFragmentResult(
            KEY_NEXT,
            Bundle()
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = FragmentWelcomeBinding.inflate(inflater, container, false)
        val view = b.root

        b.fab.setOnClickListener(::onNextClicked)
        // The image view is only present in some layout variants
        if ((resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            // Taken when the night bits of uiMode, isolated by UI_MODE_NIGHT_MASK, equal
            // UI_MODE_NIGHT_YES; RESOURCE caching keeps the decoded image on disk so later loads
            // skip decoding.
            b.ivWelcomeImage?.let { imageView ->
                GlideApp.with(view.context).load(R.drawable.ic_setup_welcome_night)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .listener(ImageLoadListener())
                    .into(imageView)
            }
        } else {
            // Both day mode and an undefined night mode take the light drawable.
            b.ivWelcomeImage?.let { imageView ->
                GlideApp.with(view.context).load(R.drawable.ic_setup_welcome)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .listener(ImageLoadListener())
                    .into(imageView)
            }
        }

        // Only the top padding is captured: side padding is replaced by the navigation bar insets
        // and bottom padding is forced to 0, so no bottom bar inset is added.
        val initialScrollPaddingTop = view.paddingTop
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->

            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val horizontalInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            v.setPadding(
                horizontalInsets.left,
                initialScrollPaddingTop + bars.top,
                horizontalInsets.right,
                0
            )

            insets
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the view tree; b throws if read after this.
        binding = null
    }

}

/**
 * File-private, so it stays distinct from the same-named keys of the other setup screens.
 */
private const val KEY_NEXT = "welcome_next_key"
