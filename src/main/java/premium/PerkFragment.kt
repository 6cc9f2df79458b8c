/*
 * Shows one perk as an icon, a title and a description. newInstance puts the perk's ordinal into
 * the fragment arguments, and onCreateView reads it back and indexes Perk.entries to fill the
 * inflated layout.
 */
package premium

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import databinding.FragmentPerkBinding

/** One page of the paywall's perks pager. */
class PerkFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentPerkBinding.inflate(inflater, container, false)
        // requireArguments throws if the fragment was built without arguments. getInt yields 0,
        // which is CLOUD_SYNC, when the key is absent, and an ordinal past the end of entries
        // throws.
        val perk = Perk.entries[requireArguments().getInt(ARG_PERK)]
        binding.ivIcon.setImageResource(perk.iconRes)
        binding.tvTitle.setText(perk.titleRes)
        binding.tvDescription.setText(perk.descriptionRes)
        return binding.root
    }

    companion object {
        private const val ARG_PERK = "perk"

        /**
         * The bundle holds the ordinal, not the name, so reordering Perk changes which perk a
         * restored page shows.
         */
        fun newInstance(perk: Perk) = PerkFragment().apply { arguments = bundleOf(ARG_PERK to perk.ordinal) }
    }
}
