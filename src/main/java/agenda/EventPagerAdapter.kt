/*
 * Supplies one week fragment per pager page and hands each fragment its page index in its
 * arguments.
 */
package agenda

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import pager.BaseFragmentAdapter

class EventPagerAdapter(fa: FragmentActivity) : BaseFragmentAdapter(fa) {
    /**
     * Reporting the largest Int makes paging effectively unbounded, and the fragment receives only
     * this raw position.
     */
    override fun getItemCount(): Int = Int.MAX_VALUE
    override fun createFragment(position: Int): Fragment {
        return WeekPagerFragment().apply {
            arguments = Bundle().apply {
                putInt("position", position)
            }
        }
    }
}
