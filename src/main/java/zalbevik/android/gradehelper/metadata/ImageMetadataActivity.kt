/*
 * Lists the images attached to the events of the selected planner in a three-column grid. onCreate
 * sets up the toolbar and builds the grid with the inner ImagesAdapter, then observes the
 * planner's events from the event repository. Each update flattens the events' metadata to its
 * IMAGE entries, replaces the adapter's list and shows the empty text when there are none. Tapping
 * a tile hands its Metadata to MetadataRepository.open, which picks the viewer.
 */
package zalbevik.android.gradehelper.metadata

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.appbar.MaterialToolbar
import zalbevik.android.gradehelper.BaseActivity
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Metadata
import zalbevik.android.gradehelper.utilities.MyApplication

/** The pictures attached to the selected planner's events, as a grid; a tap opens one. */
class ImageMetadataActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_metadata)
        val toolbar = ActivityCompat.requireViewById<MaterialToolbar>(this, R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.image_metadata_title)
        toolbar.setNavigationOnClickListener { navigateBack() }

        val empty = ActivityCompat.requireViewById<TextView>(this, R.id.emptyText)
        val adapter = ImagesAdapter()
        ActivityCompat.requireViewById<RecyclerView>(this, R.id.recyclerView).apply {
            // The column count of 3 matches the divisor in onCreateViewHolder, which sizes each
            // tile's height to one column.
            layoutManager = GridLayoutManager(this@ImageMetadataActivity, 3)
            this.adapter = adapter
        }

        val app = application as MyApplication
        // The selected planner id is read once here, so the grid follows that planner for this
        // activity's lifetime. A null event list or null metadata counts as empty.
        app.eventRepository.observePlannerEvents(app.plannerRepository.getSelectedPlannerId()).observe(this) { events ->
            val images = events.orEmpty().flatMap { it.metadata.orEmpty() }
                .filter { it.type == Metadata.MetadataType.IMAGE }
            adapter.items = images
            empty.visibility = if (images.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    private inner class ImagesAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Every assignment redraws the whole grid; there is no per-item diffing.
         */
        var items: List<Metadata> = emptyList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Tile height is a third of the grid's width, which matches the column width. For
            // example, 1080 px gives 360 px, so tiles come out roughly square.
            val size = parent.width / 3
            val image = ImageView(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size)
                scaleType = ImageView.ScaleType.CENTER_CROP
                setPadding(4, 4, 4, 4)
            }
            return object : RecyclerView.ViewHolder(image) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val metadata = items[position]
            val image = holder.itemView as ImageView
            // metadata.value is passed directly to Glide as the load source.
            Glide.with(image).load(metadata.value).into(image)
            image.setOnClickListener { MetadataRepository.open(this@ImageMetadataActivity, metadata) }
        }
    }
}
