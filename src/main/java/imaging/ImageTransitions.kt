/*
 * Supplies Glide transition options for drawables.
 */
package imaging

import android.graphics.drawable.Drawable
import com.bumptech.glide.TransitionOptions
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

/** The cross-fade with which images appear. */
object ImageTransitions {
    /**
     * Builds a new options object on each call, using Glide's default cross-fade duration.
     */
    fun defaultTransition(): TransitionOptions<*, Drawable> = DrawableTransitionOptions.withCrossFade()
}
