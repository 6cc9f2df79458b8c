/*
 * Shows the user's subjects as a list of grades and averages, lets them open, edit or delete a
 * subject, and lets them create one from a selection card. Three activity-scoped view models are
 * shared with sibling screens, so a subject or term chosen here is seen by the other panes as
 * well. Planner data flows from mainViewModel into termViewModel, which emits terms and an
 * overview. The overview reaches GradeListAdapter, and the adapter reports its row count back to
 * switch the empty state. In two-pane mode, a selected subject goes to subjectViewModel instead of
 * starting SubjectActivity.
 */
package subjects

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.core.view.updatePadding
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.databinding.FragmentSubjectsBinding
import app.dialog.ConfirmationDialog as ConfirmDialogs
import app.gradelist.GradeListAdapter
import app.livedata.LiveDataCombiner
import app.livedata.ThemeAttributes
import navigation.EditorNavigation.open as openEntity
import settings.AppSettings as AppPreferences
import app.subjects.SubjectListFragment
import app.viewmodel.SubjectDetailsViewModel as PlannerViewModel2
import app.viewmodel.PlannerViewModel4
import app.viewmodel.PlannerViewModelFactory2
import app.viewmodel.RepositoryViewModelFactory
import app.viewmodel.SubjectListData
import app.viewmodel.TimetableViewModel4
import app.viewmodel.TimetableViewModelFactory6
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.android.material.elevation.SurfaceColors
import zalbevik.android.gradehelper.BaseFragment
import zalbevik.android.gradehelper.MainActivity
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.SubjectActivity
import zalbevik.android.gradehelper.realm.Term
import zalbevik.android.gradehelper.utilities.MyApplication
import java.io.Serializable
import java.time.LocalDate
import kotlinx.coroutines.launch
import util.ext.ViewUtils
import util.ext.isDarkMode

class SubjectsFragment : BaseFragment() {

    /**
     * Scoped to the activity, so every fragment in the same activity gets this same instance. The
     * factory lambda runs only when the property is first read, after the fragment is attached.
     */
    private val mainViewModel: PlannerViewModel4 by activityViewModels {
        val app = requireActivity().application
        val p = (activity?.application as MyApplication).plannerRepository
        val ev = (activity?.application as MyApplication).eventRepository
        val t = (activity?.application as MyApplication).timetableRepository
        val cl = (activity?.application as MyApplication).collaborativeRepository
        val lesson = (activity?.application as MyApplication).lessonRepository
        val holiday = (activity?.application as MyApplication).holidayRepository
        RepositoryViewModelFactory(app, p, ev, t, cl, lesson, holiday)
    }

    private val subjectViewModel: PlannerViewModel2 by activityViewModels {
        val app = requireActivity().application
        val p = (activity?.application as MyApplication).plannerRepository
        val term = (activity?.application as MyApplication).termRepository
        val subject = (activity?.application as MyApplication).subjectRepository
        val grade = (activity?.application as MyApplication).gradeRepository
        val event = (activity?.application as MyApplication).eventRepository
        val timetable = (activity?.application as MyApplication).timetableRepository
        val lesson = (activity?.application as MyApplication).lessonRepository
        val holiday = (activity?.application as MyApplication).holidayRepository
        PlannerViewModelFactory2(app, p, term, subject, grade, event, timetable, lesson, holiday)
    }

    private val termViewModel: TimetableViewModel4 by activityViewModels {
        val app = requireActivity().application
        val subject = (activity?.application as MyApplication).subjectRepository
        val grade = (activity?.application as MyApplication).gradeRepository
        val term = (activity?.application as MyApplication).termRepository
        val timetable = (activity?.application as MyApplication).timetableRepository
        val lesson = (activity?.application as MyApplication).lessonRepository
        val holiday = (activity?.application as MyApplication).holidayRepository
        TimetableViewModelFactory6(app, subject, grade, term, timetable, lesson, holiday)
    }

    /**
     * Created in onCreate rather than per view, so the adapter and its click callbacks outlive
     * view recreation and exist before setupViews sets its colours.
     */
    private lateinit var listAdapter: GradeListAdapter
    private var binding: FragmentSubjectsBinding? = null
    private var compactUi = false

    /**
     * Throws if called before onCreateView or after onDestroyView, because binding is null outside
     * that window.
     */
    private fun getBinding(): FragmentSubjectsBinding = binding!!

    /**
     * In dark mode the page uses SURFACE_0 and the items use SURFACE_1; in light mode they swap,
     * so rows always differ from the page behind them. The value is resolved once, on first use.
     */
    private val backgroundColor by lazy {
        if (requireContext().isDarkMode())
            SurfaceColors.SURFACE_0.getColor(requireContext())
        else SurfaceColors.SURFACE_1.getColor(requireContext())
    }
    private val itemBackgroundColor by lazy {
        if (requireContext().isDarkMode())
            SurfaceColors.SURFACE_1.getColor(requireContext())
        else SurfaceColors.SURFACE_0.getColor(requireContext())
    }
    private val cardColor by lazy {
        SurfaceColors.SURFACE_4.getColor(requireContext())
    }

    /**
     * Null when no term is selected; the label then shows the all-terms text.
     */
    val selectedTermId: Long?
        get() = termViewModel.selectedTermId.value

    /**
     * The base padding and margins are read once, before the listener is set. Each insets pass
     * then computes from those bases instead of adding to the last result. For example, a recycler
     * paddingBottom of 16 with a 48 px nav bar gives 64 on every pass, never 112.
     */
    private fun applyInsetPadding() {
        val paddingTop = getBinding().root.paddingTop
        val paddingBottom = getBinding().recycler.paddingBottom
        val paddingLeft = (getBinding().selectionCard.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0
        val paddingRight = (getBinding().selectionCard.layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0
        val bottomMargin = (getBinding().selectionCard.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0
        ViewCompat.setOnApplyWindowInsetsListener(getBinding().root) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())

            // Inside SubjectListFragment only the card's bottom margin follows the system bars;
            // the root padding and side insets are left unchanged.
            if (parentFragment is SubjectListFragment) {
                getBinding().selectionCard.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                    this.bottomMargin = bottomMargin + systemBars.bottom
                }
            } else {
                v.updatePadding(top = paddingTop + systemBars.top)
                getBinding().recycler.updatePadding(bottom = paddingBottom + systemBars.bottom)
                // updatePadding leaves unnamed sides alone, so this call keeps the bottom value
                // set just above. The left and right padding become exactly the cutout size,
                // without the recycler's own starting side padding.
                getBinding().recycler.updatePadding(
                    left = cutout.left,
                    right = cutout.right,
                )

                getBinding().selectionCard.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                    leftMargin = paddingLeft + cutout.left
                    rightMargin = paddingRight + cutout.right
                    this.bottomMargin = bottomMargin + systemBars.bottom
                }
            }

            // Returning the insets unconsumed lets child views still receive them.
            insets
        }
    }

    /**
     * The termViewModel observers must be registered after setupRecycler has attached listAdapter,
     * because updateList writes into it.
     */
    private fun observeViewModels() {
        // Each planner emission is passed on, so the terms and overview that termViewModel exposes
        // are derived from the current planner.
        mainViewModel.plannerLiveData.observe(viewLifecycleOwner) {
            termViewModel.setPlanner(it)
        }
        subjectViewModel.subject.observe(viewLifecycleOwner) { subject ->
            // The indicator only exists in the two-pane layout
            getBinding().subjectIndicator?.isVisible = subject != null
        }
        // A term is chosen only when none is selected yet and the list is not empty. With
        // pref_auto_term on (the default), the term covering today is picked. If termForDate finds
        // none, or the preference is off, null is set and the next terms emission tries again.
        termViewModel.terms.observe(viewLifecycleOwner) { terms ->
            if (termViewModel.selectedTermId.value == null && terms.isNotEmpty()) {
                val autoTerm = AppPreferences.getPreferences(requireContext())
                    .getBoolean("pref_auto_term", true)
                val selected = if (autoTerm) Term.termForDate(terms, LocalDate.now()) else null
                termViewModel.setSelectedTermId(selected?.id)
            }
        }
        // If the fragment has no context, the lambda returns early and the label keeps its
        // previous text. A term whose displayName is null falls back to the all-terms text.
        termViewModel.selectedTermId.observe(viewLifecycleOwner) { selectedId ->
            val selectedTerm = termViewModel.terms.value?.firstOrNull { it.id == selectedId }
            getBinding().termLabel.text = if (selectedTerm != null) {
                selectedTerm.displayName(
                    context ?: return@observe,
                    MyApplication.getLocale(context ?: return@observe),
                ) ?: getString(R.string.label_all_terms)
            } else {
                getString(R.string.label_all_terms)
            }
        }
        // Compact mode passes null as the selected id, so no row is highlighted. Otherwise the
        // overview is paired with subjectIdInput, so the row open in the detail pane stays
        // highlighted.
        if (compactUi) {
            termViewModel.overview.observe(viewLifecycleOwner) {
                updateList(it, null)
            }
        } else {
            LiveDataCombiner
                .combineTwo(termViewModel.overview, subjectViewModel.subjectIdInput) { a, b -> a to b }
                .observe(viewLifecycleOwner) { pair -> updateList(pair.first, pair.second) }
        }
    }

    /**
     * The in-place path needs both the two-pane layout, which is the only one with
     * subjectIndicator, and compactUi off. Any other case starts SubjectActivity. The term extra
     * may be null, and the cast keeps the nullable Long as a Serializable.
     */
    private fun openSubject(subjectId: String) {
        if (getBinding().subjectIndicator != null && !compactUi) {
            subjectViewModel.setSubjectId(subjectId)
            return
        }
        val intent = Intent(activity, SubjectActivity::class.java)
        intent.putExtra("key_subject", subjectId)
        intent.putExtra("key_term", termViewModel.selectedTermId.value as Serializable?)
        startActivity(intent)
    }

    /**
     * Row clicks are sent to this fragment. countChanged reports the adapter's item count so the
     * empty state follows what is actually shown.
     */
    private fun setupListAdapter() {
        listAdapter = GradeListAdapter(requireContext()).apply {
            subjectClick = { openSubject(it) }
            gradesClick = { (this@SubjectsFragment.activity as? MainActivity)?.navigateTo(it) }
            editClick = { entityId -> openEntityDetails(entityId) }
            deleteClick = { confirmDeleteSubject(it) }
            countChanged = { updateEmptyState(it) }
        }
    }

    /**
     * A null overview is ignored, so the adapter keeps its last data instead of being cleared.
     */
    private fun updateList(data: SubjectListData?, selectedSubjectId: String?) {
        data?.let {
            listAdapter.updateData(it.subjects, it.grades, it.averages, selectedSubjectId)
        }
    }

    /**
     * Zero or fewer items shows the empty state; any positive count hides it.
     */
    private fun updateEmptyState(size: Int) {
        getBinding().emptyState.root.isVisible = size <= 0
    }

    private fun setupRecycler() {
        getBinding().recycler.apply {
            setBackgroundColor(backgroundColor)
            adapter = listAdapter
            layoutManager = LinearLayoutManager(requireContext())
            // Only in the single-pane layout does the root background shift between the page and
            // card colours as the list scrolls.
            if (!isTwoPane()) {
                addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)
                        // Callbacks with no vertical movement are skipped, so the colour is
                        // re-evaluated only on real vertical scrolls.
                        if (dy == 0) return
                        // An offset of 0 means the list is at its top. Only then does the root go
                        // back to backgroundColor; any other offset animates it to cardColor.
                        val position = recyclerView.computeVerticalScrollOffset()
                        ViewUtils.animateBackgroundColor(
                            view = getBinding().root,
                            to = if (position == 0) backgroundColor else cardColor,
                        )
                    }
                })
            }
        }
    }

    private fun setupViews() {
        val root = getBinding().root
        // Both insets apply only outside compact mode. If both conditions hold, setContentInset
        // runs twice, and the drawer width is the last value applied.
        if (usesNavigationRail() && !compactUi) {
            val itemWidth = root.resources.getDimensionPixelSize(R.dimen.navigation_rail_width)
            ViewUtils.setContentInset(root, itemWidth)
        }
        if (!usesNavigationDrawer() && !compactUi) {
            ViewUtils.setContentInset(
                root,
                root.resources.getDimensionPixelSize(R.dimen.navigation_drawer_expanded_width),
            )
        }
        getBinding().root.apply {
            setBackgroundColor(backgroundColor)
        }
        listAdapter.surfaceColor = itemBackgroundColor
        listAdapter.selectedColor =
            ThemeAttributes.resolveAttributeData(
                requireContext(),
                R.attr.colorPrimaryContainer,
            )
        // Fades from transparent into the page colour, so the overlay blends with the background
        // set on the root.
        getBinding().gradientOverlay.background =
            GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(Color.TRANSPARENT, backgroundColor))
        getBinding().selectionCard.apply {
            setCardBackgroundColor(cardColor)
            // Opens the editor with only entity_type and no entity_id.
            setOnClickListener {
                openEntity(this@SubjectsFragment, bundleOf("entity_type" to 2))
            }
        }
        getBinding().emptyState.apply {
            title.setText(R.string.subjects_fragment_no_subjects)
            subtitle.setText(R.string.subjects_empty_subtitle)
            Glide.with(requireContext())
                .load(R.drawable.ic_set_error_state_06)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(icon)
        }

        // Without a current planner there is nothing to list
        viewLifecycleOwner.lifecycleScope.launch {
            val result = mainViewModel.fetchCurrentPlanner()
            if (result == null) {
                getBinding().emptyState.root.isVisible = true
            }
        }
    }

    /**
     * Dismissal is left to the callback. When fetchSubjects returns true the dialog closes;
     * otherwise a toast appears and the dialog stays open so the user can retry or cancel. The
     * fragment's own lifecycleScope is used here, not the view's.
     */
    private fun confirmDeleteSubject(subjectId: String) {
        ConfirmDialogs.create(
            requireContext(),
            R.drawable.ic_delete_outline,
            R.string.subjects_dialog_delete_subject,
            R.string.subjects_dialog_delete_subject_details,
            R.string.label_delete,
            { dialog ->
                lifecycleScope.launch {
                    val result = termViewModel.fetchSubjects(subjectId)
                    if (result) {
                        dialog.dismiss()
                    } else {
                        Toast.makeText(requireContext(), R.string.message_error, Toast.LENGTH_SHORT).show()
                    }
                }
            },
            R.string.label_cancel,
            cancelable = true,
        ).show()
    }

    /**
     * Uses the same entity_type 2 as the selection card but adds entity_id, so the editor receives
     * a specific subject to open.
     */
    private fun openEntityDetails(entityId: String) {
        openEntity(
            this,
            bundleOf(
                "entity_id" to entityId,
                "entity_type" to 2,
            ),
        )
    }

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Defaults to false when there are no arguments or the key is absent. It is read before
        // any view exists, so every later check sees the final value.
        compactUi = arguments?.getBoolean("arg_force_compact_ui") ?: false
        setupListAdapter()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        binding = FragmentSubjectsBinding.inflate(inflater, container, false)
        return getBinding().root
    }

    /**
     * Clearing binding releases the view tree while the fragment itself may stay alive, for
     * example on the back stack.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    /**
     * Order matters. setupViews sets colours on the adapter. setupRecycler attaches that adapter.
     * applyInsetPadding reads the layout's starting padding before insets change it. Observers
     * come last, so their first emissions find the adapter and views ready.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        setupRecycler()
        applyInsetPadding()
        observeViewModels()
    }
}
