package pager

import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

/** A ViewPager2 adapter of fragments owned by an activity. */
abstract class BaseFragmentAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity)
