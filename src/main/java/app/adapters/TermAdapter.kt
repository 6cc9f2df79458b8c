package app.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Term
import zalbevik.android.gradehelper.utilities.MyApplication
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import app.livedata.OrdinalFormatter
import app.dialog.TermDialogFactory
import app.databinding.AddTermBinding
import app.databinding.ConfigBinding
import app.databinding.TermBinding

/**
 * Adapter especializado para términos académicos
 */
class TermAdapter(
        private val activity: Activity,
        private val fragmentManager: FragmentManager,
        private val style: Style = Style.DEFAULT
) : RecyclerView.Adapter<TermAdapter.BaseViewHolder>() {

    private val locale: Locale = MyApplication.getLocale(activity)
    private val dateFormatter: DateTimeFormatter =
            DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale)

    private var changeListener: ((Int) -> Unit)? = null

    companion object {}

    /**
     * Estilo de visualización de términos
     */
    enum class Style {
        DEFAULT,
        CONFIG
    }

    // ---------------------------------------------------------------------------------------------
    // Item Model
    // ---------------------------------------------------------------------------------------------

    open class TermItem(val term: Term?) {
        open val viewType: Int = 0
    }

    private class AddItem : TermItem(null) {
        override val viewType: Int = 1
    }

    // ---------------------------------------------------------------------------------------------
    // DiffUtil
    // ---------------------------------------------------------------------------------------------

    private class TermDiffCallback : DiffUtil.ItemCallback<TermItem>() {
        override fun areItemsTheSame(oldItem: TermItem, newItem: TermItem): Boolean {
            return false
        }

        override fun areContentsTheSame(oldItem: TermItem, newItem: TermItem): Boolean {
            return oldItem.term?.id == newItem.term?.id
        }
    }

    // ---------------------------------------------------------------------------------------------
    // AsyncListDiffer
    // ---------------------------------------------------------------------------------------------

    private val differ = AsyncListDiffer(this, TermDiffCallback())

    fun submitTerms(terms: List<Term>) {
        val items = terms.map { TermItem(it) }
        val newList = items + AddItem()
        differ.submitList(newList)
        changeListener?.invoke(items.size)
    }

    fun setChangeListener(listener: ((Int) -> Unit)?) {
        changeListener = listener
    }

    fun getCurrentTerms(): List<Term> {
        return differ.currentList.mapIndexedNotNull { index, item ->
            item.term?.let { Term(it) }?.also { it.setOrder(index + 1L) }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Adapter
    // ---------------------------------------------------------------------------------------------

    override fun getItemCount(): Int {
        return differ.currentList.size
    }

    override fun getItemViewType(position: Int): Int {
        return differ.currentList[position].viewType
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return when (viewType) {
            1 -> {
                val itemBinding = AddTermBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                AddViewHolder(itemBinding)
            }
            else -> {
                if (style == Style.CONFIG) {
                    val itemBinding = ConfigBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                    ConfigViewHolder(itemBinding)
                } else {
                    val itemBinding = TermBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                    TermViewHolder(itemBinding)
                }
            }
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        if (holder is BaseTermViewHolder) {
            val item = differ.currentList[position]
            holder.bindItem(item)
        }
    }

    // ---------------------------------------------------------------------------------------------
    // ViewHolders
    // ---------------------------------------------------------------------------------------------

    abstract inner class BaseViewHolder(v: View) : RecyclerView.ViewHolder(v)

    private inner class AddViewHolder(binding: AddTermBinding) : BaseViewHolder(binding.root) {
        init {
            binding.root.setOnClickListener { handleAddClick() }
        }

        private fun handleAddClick() {
            addEmptyTerm()
        }
    }

    abstract inner class BaseTermViewHolder(v: View) : BaseViewHolder(v) {
        fun bindItem(item: TermItem) {
            val adapter = this@TermAdapter

            val index =
                    String.format(adapter.locale, "%d", bindingAdapterPosition + 1)

            val name = item.term?.name
            val title =
                    if (name.isNullOrEmpty()) {
                        String.format(
                                adapter.locale,
                                "%s %s",
                                OrdinalFormatter.format(bindingAdapterPosition + 1, adapter.locale),
                                itemView.context.getString(R.string.label_term)
                        )
                    } else {
                        name
                    }

            val term = item.term
            val subtitle =
                    if (term != null && term.hasDates()) {
                        String.format(
                                adapter.locale,
                                "%s - %s",
                                term.startDate?.let { adapter.dateFormatter.format(it) } ?: "",
                                term.endDate?.let { adapter.dateFormatter.format(it) } ?: ""
                        )
                    } else {
                        itemView.context.getString(R.string.term_label_not_set)
                    }

            bind(term, index, title, subtitle)
        }

        protected abstract fun bind(
                term: Term?,
                index: String,
                title: String,
                subtitle: String
        )
    }

    private inner class TermViewHolder(private val binding: TermBinding) : BaseTermViewHolder(binding.root) {
        override fun bind(
                term: Term?,
                index: String,
                title: String,
                subtitle: String
        ) {
            binding.indexText.text = index
            binding.titleText.text = title
            binding.subtitleText.text = subtitle
            binding.divider.setVisibility(
                    if (bindingAdapterPosition + 1 < itemCount) View.VISIBLE else View.GONE
            )

            binding.deleteButton.setOnClickListener { handleDeleteClick(term) }

            binding.root.setOnClickListener { handleEditClick(term) }
        }

        private fun handleDeleteClick(term: Term?) {
            term?.let { removeTermById(it.id) }
        }

        private fun handleEditClick(term: Term?) {
            if (term == null) return

            val dialog = TermDialogFactory.createTermDialog(
                context = activity,
                fm = fragmentManager,
                item = term,
                callback = ::saveTerm
            )
            dialog.show()
        }

        private fun saveTerm(term: Term) {
            replaceTerm(term)
        }
    }

    private inner class ConfigViewHolder(private val binding: ConfigBinding) : BaseTermViewHolder(binding.root) {
        override fun bind(
                term: Term?,
                index: String,
                title: String,
                subtitle: String
        ) {
            binding.indexText.text = index
            binding.titleText.text = title
            binding.subtitleText.text = subtitle
            binding.divider.setVisibility(
                    if (bindingAdapterPosition + 1 < itemCount) View.VISIBLE else View.GONE
            )

            binding.root.setOnClickListener { v -> showEditDialog(term, v) }
        }

        private fun showEditDialog(term: Term?, v: View) {
            if (term == null) return

            val dialog = TermDialogFactory.createTermDialog(
                context = activity,
                fm = fragmentManager,
                item = term,
                callback = ::saveTerm
            )
            dialog.show()
        }

        private fun saveTerm(term: Term) {
            replaceTerm(term)
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Private Methods
    // ---------------------------------------------------------------------------------------------

    private fun addEmptyTerm() {
        val ls = mutableListOf<Term>()

        differ.currentList.forEach { item ->
            ls.add(item.term ?: return@forEach)
        }

        val newTerm = Term(0L, null, null, null, null)
        val newList = ls + newTerm
        newList.forEachIndexed { i, term -> term.setOrder(i + 1L) }

        submitTerms(newList)
    }

    private fun removeTermById(id: Long) {
        val filteredTerms =
                differ
                        .currentList
                        .mapNotNull { it.term }
                        .filter { it.id != id }

        submitTerms(filteredTerms)
    }

    private fun replaceTerm(term: Term) {
        val newList = differ
                .currentList
                .mapNotNull { it.term }
                .toMutableList()

        val position = newList.indexOfFirst { it.id == term.id }
        if (position >= 0) {
            newList.removeAt(position)
            newList.add(position, term)
        }

        submitTerms(newList)
    }
}
