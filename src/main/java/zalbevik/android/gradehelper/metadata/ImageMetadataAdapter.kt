/*
 * Backs a strip of fixed-size tiles whose positions fall into two ranges. With showActions, the
 * first two positions are action tiles (gallery, then camera) and the rest map to items shifted by
 * actionCount. Without it, every position is an item. Taps and long presses leave only through
 * Callbacks, so the host decides what adding, opening and deleting do. setItems replaces the list
 * and redraws every tile.
 */
package zalbevik.android.gradehelper.metadata

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Metadata

/**
 * A strip of picture thumbnails: a tap opens one, a long press asks to delete it. With
 * [showActions] two leading tiles add a picture from the gallery or the camera.
 */
class ImageMetadataAdapter(
    private val context: Context,
    private val showActions: Boolean,
    private val callbacks: Callbacks
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface Callbacks {
        fun onAddImageClicked()
        fun onTakePhotoClicked()
        fun onMetadataClicked(metadata: Metadata)
        fun onMetadataDeleteClicked(metadata: Metadata)
    }

    private var items: List<Metadata> = emptyList()
    /**
     * Either 2 or 0. Item positions are offset by this value: with actions, position 3 shows
     * items[1].
     */
    private val actionCount get() = if (showActions) 2 else 0

    fun setItems(items: List<Metadata>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun getItemCount() = actionCount + items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Converts 112 dp to pixels. At density 2.0 this gives 224 px square tiles with a 16 px
        // end margin (224 / 14).
        val size = (112 * context.resources.displayMetrics.density).toInt()
        val image = ImageView(context).apply {
            layoutParams = ViewGroup.MarginLayoutParams(size, size).apply { marginEnd = size / 14 }
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        return object : RecyclerView.ViewHolder(image) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val image = holder.itemView as ImageView
        // Holders are recycled between action tiles and image tiles, so a long-press listener left
        // over from an image tile is cleared first. Each branch also resets the scale type and
        // content description for the same reason.
        image.setOnLongClickListener(null)
        when {
            // The position < actionCount test matters when showActions is false, because then
            // position 0 is an item, not the gallery tile.
            position < actionCount && position == 0 -> {
                image.scaleType = ImageView.ScaleType.CENTER_INSIDE
                image.setImageResource(R.drawable.ic_image_outline)
                image.contentDescription = context.getString(R.string.image_metadata_add)
                image.setOnClickListener { callbacks.onAddImageClicked() }
            }
            position < actionCount -> {
                image.scaleType = ImageView.ScaleType.CENTER_INSIDE
                image.setImageResource(R.drawable.ic_camera_outline)
                image.contentDescription = context.getString(R.string.image_metadata_camera)
                image.setOnClickListener { callbacks.onTakePhotoClicked() }
            }
            else -> {
                val metadata = items[position - actionCount]
                image.scaleType = ImageView.ScaleType.CENTER_CROP
                image.contentDescription = null
                Glide.with(image).load(metadata.value).into(image)
                image.setOnClickListener { callbacks.onMetadataClicked(metadata) }
                image.setOnLongClickListener { callbacks.onMetadataDeleteClicked(metadata); true }
            }
        }
    }
}
