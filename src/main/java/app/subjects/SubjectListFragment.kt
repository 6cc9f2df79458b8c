/*
 * Shows the grades of the selected planner in a list, with a selection card for sorting and a
 * label naming the selected term. The planner published by the planner view model is passed into
 * the grades view model, which in turn publishes the planner's terms, the selected term id and the
 * sorted grades. The fragment observes all four and picks a term when terms arrive while none is
 * selected. It pushes each sorted result into a GradeAdapter that is kept across view recreation.
 * The binding exists only between onCreateView and onDestroyView, and onViewCreated must set up
 * views and the recycler before insets and observers.
 */
package app.subjects

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.commit
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.GradeAdapter
import app.databinding.FragmentSubjectListBinding
import settings.AppSettings
import app.viewmodel.GradeViewModelFactory2
import app.viewmodel.GradesViewModel
import app.viewmodel.PlannerViewModel4 as PlannerViewModel
import app.viewmodel.RepositoryViewModelFactory
import com.bumptech.glide.Glide
import zalbevik.android.gradehelper.BaseFragment
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.SubjectActivity
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Term
import zalbevik.android.gradehelper.utilities.MyApplication
import zalbevik.android.gradehelper.utilities.gradehelper.GradingSystemChooserActivity
import androidx.core.os.bundleOf
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import java.time.LocalDate
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.ViewCompat
import com.google.android.material.elevation.SurfaceColors
import subjects.SubjectsFragment
import util.ext.animateBackgroundColor
import util.ext.applyNavigationBarStyle
import util.ext.isDarkMode
import util.ext.setPaddingBottom as updateBottomPadding
import util.ext.setLeftMargin as updateLeftMargin
import util.ext.setPaddingLeft as updateLeftPadding
import util.ext.setPaddingRight as updateRightPadding
import util.ext.setPaddingTop as updateTopPadding
import app.livedata.resolveAttributeData
import util.ext.recordInitialPadding

/**
 * Fragment which shows grades across different subjects.
 */
class SubjectListFragment : BaseFragment() {
    /**
     * Both colors are filled in by setupViews; the scroll listener animates the root between them,
     * and onResume reuses cardColor for the navigation bar, which is safe because onViewCreated
     * runs before onResume.
     */
    private var backgroundColor: Int = 0
    private var cardColor: Int = 0

    /** View binding, only set between onCreateView and onDestroyView. */
    private var _binding: FragmentSubjectListBinding? = null
    private val binding: FragmentSubjectListBinding
        get() = _binding!!

    /**
     * Both view models are scoped to the host activity, so the factory lambdas run only when the
     * activity has no instance yet, on first access of the property in observeData.
     */
    private val gradesViewModel: PlannerViewModel by activityViewModels { createGradesFactory() }

    private val termsViewModel: GradesViewModel by activityViewModels { createTermsFactory() }

    /** Adapter used to display the grades to the user. */
    private lateinit var listAdapter: GradeAdapter

    /**
     * Base paddings and margins are captured once, before the listener is installed, so every
     * inset pass adds to the original values instead of stacking: a top padding of 16 with a 24 px
     * status bar gives 40 on every dispatch, not 64 on the second.
     */
    private fun applyInsets() {
        val listTopPadding: Int = binding.root.paddingTop
        val recyclerPadding = binding.recycler.recordInitialPadding()
        val cardStartMargin = (binding.selectionCard.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0
        val cardEndMargin = (binding.selectionCard.layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0
        val cardBottomMargin = (binding.selectionCard.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0

        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { root, insets ->
            if (parentFragment !is SubjectListFragment) {
                // Only apply insets if the parent fragment is not a SubjectListFragment
                val topInset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top
                val bottomInset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
                // Side offsets come from the display cutout only, while top and bottom come from
                // the system bars.
                val leftInset = insets.getInsets(WindowInsetsCompat.Type.displayCutout()).left
                val rightInset = insets.getInsets(WindowInsetsCompat.Type.displayCutout()).right

                root.updateTopPadding(listTopPadding + topInset)

                (binding.selectionCard.layoutParams as? ViewGroup.MarginLayoutParams)?.let { margins ->
                    margins.bottomMargin = cardBottomMargin + bottomInset
                    margins.leftMargin = cardStartMargin + leftInset
                    margins.rightMargin = cardEndMargin + rightInset
                }

                binding.recycler.run {
                    updateBottomPadding(recyclerPadding.bottom + bottomInset)
                    updateLeftPadding(recyclerPadding.left + leftInset)
                    updateRightPadding(recyclerPadding.right + rightInset)
                }
            }
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call the fragment's options menu would not be built.
        setHasOptionsMenu(true)

        val ctx: Context = requireContext()
        // The adapter is created here rather than with the view, so it outlives view recreation
        // and keeps its submitted grades; onDestroyView only detaches it.
        listAdapter = GradeAdapter(ctx)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentSubjectListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaching the adapter stops the retained adapter and the destroyed RecyclerView from
        // referencing each other after the view is gone.
        with(binding.recycler) {
            adapter = null
        }
        _binding = null
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.mark_menu, menu)

        val ctx: Context = this.requireContext()
        val backColor = ctx.resolveAttributeData(R.attr.colorToolbarTint)
        // Multiplying by 0xFF000000 zeroes every RGB channel, and the add color then becomes the
        // pixel's color, so an icon pixel (200, 120, 40) turns into the toolbar tint exactly,
        // while the icon's alpha, and so its shape, is left unchanged.
        val overColFil = LightingColorFilter(0xFF000000.toInt(), backColor)
        val sortItem: MenuItem = menu.findItem(R.id.action_sort)
        // A menu item without an icon is left untouched by the safe call.
        sortItem.icon?.colorFilter = overColFil
    }

    private fun setupRecycler() {
        val recycler = binding.recycler
        with(recycler) {
            layoutManager = LinearLayoutManager(activity)
            setHasFixedSize(false)
            adapter = listAdapter
        }
        // In two-pane mode cardColor equals backgroundColor, so the listener would never change
        // anything and is not added.
        if (!twoPane) {
            recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // RecyclerView also reports onScrolled with dy 0 after layout changes; those
                    // calls are ignored so only real vertical scrolling recolors the root.
                    if (dy != 0) {
                        // A scroll offset of 0 means the list sits at its top: the root then takes
                        // the background color, and as soon as the offset is positive it takes the
                        // card color.
                        val topZero = recyclerView.computeVerticalScrollOffset() == 0
                        binding.root.animateBackgroundColor(
                            if (topZero) backgroundColor else cardColor
                        )
                    }
                }
            })
        }
        // Null ids and null subjects from the adapter are dropped without any action.
        listAdapter.setGradeClickListener { id ->
            id?.let { showGradeDialog(it) }
        }
        listAdapter.setSubjectClickListener { subject ->
            subject?.let { openSubject(it) }
        }
        // Any count of zero or below shows the empty state; a positive count hides it.
        listAdapter.setCountListener { count ->
            binding.emptyState.root.visibility = if (count > 0) View.GONE else View.VISIBLE
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setupViews must come first because it sets the colors the scroll listener uses;
        // applyInsets then records paddings and margins as they are after setup.
        setupViews()
        setupRecycler()
        applyInsets()

        // Observers are attached last, so the first emissions reach an adapter that is already
        // attached and has its listeners set.
        observeData()
    }

    /**
     * Sets up the views of the fragment.
     * Called in [onViewCreated].
     */
    private fun setupViews() {
        val ctx = requireContext()

        // The binding field is nullable because only some layouts contain this container; a
        // compact SubjectsFragment is added only when it is present.
        if (binding.subjectFragment != null) {
            // Add the nested fragment if needed
            childFragmentManager.commit {
                add(
                    R.id.subject_fragment,
                    SubjectsFragment::class.java,
                    bundleOf(
                        "arg_force_compact_ui" to true,
                    ),
                    null,
                )
            }
        }

        if (navigationRailShown) {
            binding.root.updateLeftMargin(
                binding.root.resources.getDimensionPixelSize(R.dimen.navigation_rail_width)
            )
        }

        // When both conditions hold, the drawer width wins because it is applied after the rail
        // width.
        if (!navDrawerSetup) {
            binding.root.updateLeftMargin(
                binding.root.resources.getDimensionPixelSize(R.dimen.navigation_drawer_expanded_width)
            )
        }

        backgroundColor = if (twoPane && !ctx.isDarkMode()) {
            // In two pane with a light theme, use surface 1 to contrast against the outer card
            SurfaceColors.SURFACE_1.getColor(ctx)
        } else {
            SurfaceColors.SURFACE_0.getColor(ctx)
        }
        // In two-pane mode the card shares the background color; otherwise it uses SURFACE_1.
        cardColor = if (twoPane) backgroundColor else SurfaceColors.SURFACE_1.getColor(ctx)
        // The divider uses SURFACE_1 in dark mode and SURFACE_0 in light mode, independent of
        // two-pane mode.
        val dividerColor: Int = if (ctx.isDarkMode()) {
            SurfaceColors.SURFACE_1.getColor(ctx)
        } else {
            SurfaceColors.SURFACE_0.getColor(ctx)
        }

        binding.root.setBackgroundColor(backgroundColor)
        binding.divider?.setBackgroundColor(dividerColor)

        // The top fade is optional in the layout and blends from transparent into the divider
        // color; the bottom fade blends into the background so list content fades out at the
        // bottom edge.
        binding.topFade?.background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Color.TRANSPARENT, dividerColor)
        )
        binding.bottomFade.background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Color.TRANSPARENT, backgroundColor)
        )

        // Tapping the selection card opens SortBottomSheetFragment; the toolbar sort action opens
        // SortBottomSheetFragment2 instead.
        with(binding.selectionCard) {
            setCardBackgroundColor(cardColor)
            setOnClickListener { v ->
                showSortDialog(v)
            }
        }
        binding.emptyState.run {
            title.setText(R.string.subject_grades_no_content)
            subtitle.setText(R.string.grades_empty_subtitle)
            Glide.with(ctx)
                .load(R.drawable.ic_set_error_state_06)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(this.image)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_grading_systems -> {
                //If grading systems option tapped, start the grading systems chooser activity
                val intent = Intent(activity, GradingSystemChooserActivity::class.java)
                startActivity(intent)
                true
            }

            R.id.action_sort -> {
                val bsf = SortBottomSheetFragment2()
                bsf.show(childFragmentManager, SortBottomSheetFragment2::class.simpleName)
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()

        // Set navigation bar color to match the background of the selection card
        activity?.applyNavigationBarStyle(true, cardColor)
    }

    // ---------------------------------------------------------------------------------------------
    // ---------------------------------------- METHODS --------------------------------------------
    // ---------------------------------------------------------------------------------------------

    /**
     * Creates the [ViewModelProvider.Factory] for the [PlannerViewModel].
     */
    private fun createGradesFactory(): ViewModelProvider.Factory {
        // requireActivity has already thrown if the fragment is detached, so the later
        // activity?.application casts run on an attached activity; a non-MyApplication application
        // would fail the cast.
        val ctx = requireActivity()
        return RepositoryViewModelFactory(
            ctx.application,
            (activity?.application as MyApplication).plannerRepository,
            (activity?.application as MyApplication).eventRepository,
            (activity?.application as MyApplication).timetableRepository,
            (activity?.application as MyApplication).collaborativeRepository,
            (activity?.application as MyApplication).lessonRepository,
            (activity?.application as MyApplication).holidayRepository,
        )
    }

    /**
     * Creates the [ViewModelProvider.Factory] for the [GradesViewModel].
     */
    private fun createTermsFactory(): ViewModelProvider.Factory {
        val ctx = requireActivity()
        return GradeViewModelFactory2(
            ctx.application,
            (activity?.application as MyApplication).gradeRepository,
            (activity?.application as MyApplication).termRepository,
        )
    }

    /**
     * Starts the activity that displays the grades of the [subject] (and the current term).
     * Called when a subject is selected.
     *
     * @param subject The subject to display
     */
    private fun openSubject(subject: String) {
        // The term extra is added only when getSelectedTermId returns a non-negative id; with "all
        // terms" selected only the subject is passed.
        Intent(activity, SubjectActivity::class.java).let { startIntent ->
            startIntent.putExtra("key_subject", subject)
            // Also add current term if there is one
            getSelectedTermId()?.let { term ->
                startIntent.putExtra("key_term", term)
            }
            startActivity(startIntent)
        }
    }

    private fun observeData() {
        // Every observer is bound to viewLifecycleOwner, so it is removed in onDestroyView, and it
        // is registered again with fresh bindings when the view is recreated.
        gradesViewModel.plannerLiveData.observe(viewLifecycleOwner) { selectPlanner(it) }
        termsViewModel.termsForPlanner.observe(viewLifecycleOwner) { onTermsChanged(it) }
        termsViewModel.selectedTermId.observe(viewLifecycleOwner) { updateTermLabel(it) }
        termsViewModel.sortedGrades.observe(viewLifecycleOwner) { updateList(it) }
    }

    private fun selectPlanner(planner: Planner?) {
        termsViewModel.selectPlanner(planner)
    }

    private fun onTermsChanged(terms: List<Term>) {
        // A term is chosen only while none is selected, so a selection that already exists in the
        // shared view model is kept; an empty term list changes nothing.
        if (termsViewModel.selectedTermId.value == null) {
            if (terms.isNotEmpty()) {
                // Select the current term if automatic term selection is enabled
                val ctx = requireContext()
                // Automatic selection is on unless the preference is explicitly false; when it is
                // off, or when getCurrentTerm finds no term for today, a null id is stored.
                val term = if (AppSettings.getPreferences(ctx).getBoolean("pref_auto_term", true)) {
                    Term.getCurrentTerm(terms, LocalDate.now())
                } else {
                    null
                }
                termsViewModel.setSelectedTermId(term?.id)
            }
        }
    }

    private fun updateTermLabel(termId: Long?) {
        // The term list is read once rather than observed here, so the label resolves the id
        // against whatever terms are loaded when the id changes; an unknown or null id falls back
        // to "all terms".
        val terms = termsViewModel.termsForPlanner.value
        val term = terms?.firstOrNull { it.id == termId }
        // Set text on label
        binding.label.text = if (term != null) {
            // If the fragment has lost its context, the return exits the whole method and the
            // label keeps its previous text.
            val ctx = context ?: return
            term.getDisplayName(ctx, MyApplication.getLocale(ctx))
                ?: getString(R.string.label_all_terms)
        } else {
            getString(R.string.label_all_terms)
        }
    }

    private fun updateList(sortedGrades: GradesViewModel.SortedGrades?) {
        // A null result is ignored, so the adapter keeps the list it already shows; a null sort
        // order falls back to SortOrder's default.
        if (sortedGrades != null) {
            listAdapter.submitGrades(
                sortedGrades.grades,
                sortedGrades.sorting ?: SortOrder.getDefault()
            )
        }
    }

    // ---------------------------------------------------------------------------------------------
    // --------------------------------------- DIALOGS ---------------------------------------------
    // ---------------------------------------------------------------------------------------------

    private fun showSortDialog(target: View) {
        SortBottomSheetFragment().show(childFragmentManager, SortBottomSheetFragment::class.simpleName)
    }

    /**
     * Shows the dialog displaying the details of the grade with [gradeId].
     */
    private fun showGradeDialog(gradeId: String) {
        // The grade is looked up by id in the current sorted result; if it is no longer present,
        // no dialog is shown.
        val grade = termsViewModel.sortedGrades.value?.grades?.firstOrNull { it.id == gradeId } ?: return
        val dialogFragment = GradeDetailFragment()
        dialogFragment.saveGrade(grade)
        dialogFragment.show(childFragmentManager, GradeDetailFragment::class.simpleName)
    }

    // ---------------------------------------------------------------------------------------------
    // ---------------------------------------- OTHERS ---------------------------------------------
    // ---------------------------------------------------------------------------------------------

    /**
     * Returns the currently selected term, or null if showing all.
     */
    fun getSelectedTermId(): Long? {
        // Negative ids are treated as "all terms", so a stored -1 yields null, as does no
        // selection at all.
        return termsViewModel.selectedTermId.value?.takeIf { it >= 0 }
    }
    // ---------------------------------------------------------------------------------------------
    // -------------------------------------- ENUMERATORS ------------------------------------------
    // ---------------------------------------------------------------------------------------------

    enum class SortOrder {
        /**
         * These are the orders passed to GradeAdapter.submitGrades; updateList uses SUBJECT
         * whenever the sorted result carries no order.
         */
        SUBJECT, RECENT, OLDER, HIGHER, LOWER;

        companion object {
            private val DEFAULT: SortOrder = SUBJECT

            fun getDefault(): SortOrder = DEFAULT
        }
    }
}
