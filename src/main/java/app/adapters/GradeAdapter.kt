package app.adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.databinding.GradeBinding
import app.databinding.SubjectBinding
import app.listeners.CountListener
import app.listeners.ItemClickListener
import app.livedata.DateFormatting
import app.planner.storage.Grade
import app.subjects.SubjectListFragment
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.utilities.MyApplication
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Adapter especializado para calificaciones
 */
class GradeAdapter(private val context: Context) : RecyclerView.Adapter<GradeAdapter.BaseGradeViewHolder>() {
    
    companion object
    
    private val dateFormatter: DateTimeFormatter
    private var gradeClickListener: ItemClickListener? = null
    private var subjectClickListener: ItemClickListener? = null
    private var countListener: CountListener? = null
    private var count = 0

    init {
        val locale: Locale = MyApplication.getLocale(context)
        dateFormatter =
            if ("US" == locale.country) {
                DateTimeFormatter.ofPattern("MMM d", locale)
            } else {
                DateTimeFormatter.ofPattern("d MMM", locale)
            }
    }
    
    fun getContext(): Context = context
    
    fun getGradeClickListener(): ItemClickListener? = gradeClickListener
    
    fun getSubjectClickListener(): ItemClickListener? = subjectClickListener



    // ---------------------------------------------------------------------------------------------
    // Item Model
    // ---------------------------------------------------------------------------------------------

    private class GradeItem {
        private val grade: Grade?
        private val subject: Subject?
        private val viewType: Int

        constructor(grade: Grade) {
            this.grade = grade
            this.subject = null
            this.viewType = 0
        }

        constructor(subject: Subject) {
            this.grade = null
            this.subject = subject
            this.viewType = 1
        }

        fun getGrade(): Grade? = grade
        fun getSubject(): Subject? = subject
        fun getViewType(): Int = viewType
    }

    // ---------------------------------------------------------------------------------------------
    // DiffUtil
    // ---------------------------------------------------------------------------------------------

    private class GradeDiffCallback : DiffUtil.ItemCallback<GradeItem>() {
        override fun areItemsTheSame(oldItem: GradeItem, newItem: GradeItem): Boolean {
            if (oldItem.getViewType() != newItem.getViewType()) return false

            return if (oldItem.getViewType() == 1)
                oldItem.getSubject()?.id == newItem.getSubject()?.id
            else
                oldItem.getGrade()?.id == newItem.getGrade()?.id
        }

        override fun areContentsTheSame(oldItem: GradeItem, newItem: GradeItem): Boolean {
            if (oldItem.getViewType() != newItem.getViewType()) return false

            return if (oldItem.getViewType() == 1)
                oldItem.getSubject()?.name == newItem.getSubject()?.name
            else
                oldItem.getGrade() == newItem.getGrade()
        }
    }

    // ---------------------------------------------------------------------------------------------
    // AsyncListDiffer
    // ---------------------------------------------------------------------------------------------

    private val differ = AsyncListDiffer(this, GradeDiffCallback())

    fun submitGrades(grades: List<Grade>, orderBy: SubjectListFragment.SortOrder) {
        val gradeItems = mutableListOf<GradeItem>()

        var currentSubjectId: String? = null

        for (grade in grades) {
            val subject = grade.subject

            if (orderBy == SubjectListFragment.SortOrder.SUBJECT &&
                    subject != null &&
                    subject.id != currentSubjectId) {
                currentSubjectId = subject.id
                gradeItems.add(GradeItem(subject))
            }
            gradeItems.add(GradeItem(grade))
        }

        count = gradeItems.size
        countListener?.onCountChanged(count)

        differ.submitList(gradeItems)
    }

    fun setGradeClickListener(listener: ItemClickListener?) {
        this.gradeClickListener = listener
    }

    fun setSubjectClickListener(listener: ItemClickListener?) {
        this.subjectClickListener = listener
    }

    fun setCountListener(listener: CountListener?) {
        this.countListener = listener
    }

    // ---------------------------------------------------------------------------------------------
    // Adapter
    // ---------------------------------------------------------------------------------------------

    override fun getItemCount(): Int {
        return differ.currentList.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (position >= 0 && position < differ.currentList.size) {
            differ.currentList[position].getViewType()
        } else {
            -1
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseGradeViewHolder {
        return if (viewType == 1) {
            val binding =
                SubjectBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            SubjectViewHolder(binding)
        } else {
            val binding =
                GradeBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            GradeViewHolder(binding)
        }
    }

    override fun onBindViewHolder(holder: BaseGradeViewHolder, position: Int) {
        if (holder is GradeViewHolder) {
            val item = differ.currentList[position]
            holder.bind(item)
        } else if (holder is SubjectViewHolder) {
            val item = differ.currentList[position]
            holder.bind(item)
        }
    }

    // ---------------------------------------------------------------------------------------------
    // ViewHolders
    // ---------------------------------------------------------------------------------------------

    abstract inner class BaseGradeViewHolder(v: View) : RecyclerView.ViewHolder(v)

    private inner class SubjectViewHolder(private val binding: SubjectBinding) :
            BaseGradeViewHolder(binding.root) {

        fun bind(item: GradeItem) {
            binding.subjectName.text = item.getSubject()?.name ?: ""

            binding.divider.setVisibility(if (bindingAdapterPosition != 0) View.VISIBLE else View.GONE)

            binding.root.setOnClickListener { v -> onSubjectClick(item, v) }
        }

        private fun onSubjectClick(item: GradeItem, v: View) {
            val clickListener = getSubjectClickListener()
            clickListener?.onItemClick(item.getSubject()?.id)
        }
    }

    private inner class GradeViewHolder(private val binding: GradeBinding) :
            BaseGradeViewHolder(binding.root) {

        fun bind(item: GradeItem) {
            val grade = item.getGrade()

            // Configurar vista
            binding.gradeText.text =
                grade?.let {
                    MyApplication.getGradingSystem(getContext())?.formatGrade(it.value.toFloat())
                }
                ?: ""
            binding.subjectText.text = grade?.subject?.name ?: ""
            binding.dateText.text =
                grade?.date?.let { dateFormatter.format(it) }?.let { DateFormatting.formatLabel(it, false, true) } ?: ""

            val category = grade?.category
            if (category != null) {
                binding.categoryText.setText(category.labelRes)
            } else {
                binding.categoryText.text = ""
            }

            binding.colorIndicator.setColorFilter(
                    grade?.let {
                                MyApplication.getGradingSystem(getContext())?.getGradeColor(
                                    getContext(),
                                    it.value.toFloat()
                                )
                            }
                            ?: Color.LTGRAY
            )

            // Solo muestra el separador si luego hay una asignatura.
            binding.divider.setVisibility(
                    if (getItemViewType((bindingAdapterPosition + 1)) == 1) View.VISIBLE
                    else View.GONE
            )

            binding.root.setOnClickListener { v -> onGradeClick(grade, v) }
        }

        private fun onGradeClick(grade: Grade?, v: View) {
            val clickListener = getGradeClickListener()
            clickListener?.onItemClick(grade?.id)
        }
    }
}
