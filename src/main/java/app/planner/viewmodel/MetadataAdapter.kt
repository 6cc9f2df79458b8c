/*
 * Binds Metadata items into attachment rows through a ListAdapter, so the owner calls submitList
 * and DIFF works out the changes. The owner sets onOpenClick and onDeleteClick. Each row forwards
 * a tap on the row or its delete button to these callbacks with the row's item.
 */
package app.planner.viewmodel

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import databinding.ListItemMetadataBinding
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Metadata
import zalbevik.android.gradehelper.realm.Metadata.MetadataType

/** An event's attachments: a picture's thumbnail or a type icon, the name, and a delete button. */
class MetadataAdapter(private val context: Context) :
    ListAdapter<Metadata, MetadataAdapter.ViewHolder>(DIFF) {

    /**
     * These are read when the tap happens, not at bind time, so they can be set after rows are
     * bound. While null, taps do nothing.
     */
    var onOpenClick: ((Metadata) -> Unit)? = null
    var onDeleteClick: ((Metadata) -> Unit)? = null

    class ViewHolder(val binding: ListItemMetadataBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ListItemMetadataBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val metadata = getItem(position)
        val binding = holder.binding
        /**
         * Shows the last path segment, so "docs/a.pdf" gives "a.pdf". URL rows replace this with
         * the full value.
         */
        binding.title.text = metadata.value.substringAfterLast('/')
        /**
         * Holders are reused, so any earlier Glide request and picture on this icon is cleared
         * first. Otherwise a late image from another row could land here, or stay on a PDF or URL
         * row.
         */
        Glide.with(binding.icon).clear(binding.icon)
        when (metadata.type) {
            MetadataType.IMAGE -> Glide.with(binding.icon).load(metadata.value).into(binding.icon)
            MetadataType.PDF -> binding.icon.setImageResource(R.drawable.ic_file_document)
            MetadataType.URL -> {
                binding.icon.setImageResource(R.drawable.ic_link)
                binding.title.text = metadata.value
            }
        }
        binding.root.setOnClickListener { onOpenClick?.invoke(metadata) }
        binding.delete.setOnClickListener { onDeleteClick?.invoke(metadata) }
    }

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<Metadata>() {
            // Both checks use ==, so an item counts as the same only when it is equal. An edited
            // attachment is therefore shown as a removal plus an insertion, not as a change.
            override fun areItemsTheSame(oldItem: Metadata, newItem: Metadata) = oldItem == newItem
            override fun areContentsTheSame(oldItem: Metadata, newItem: Metadata) = oldItem == newItem
        }
    }
}
