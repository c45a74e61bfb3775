/*
 * Shows the home tab as a vertical list of cards, one per box in the snapshot's sorted order, each
 * with that box's photos. The binding exists only between onCreateView and onDestroyView. render
 * reads both the binding and the lateinit adapter, so the adapter is wired before the base
 * onViewCreated runs. Pull-to-refresh calls refresh, and the spinner and the empty state follow
 * each snapshot.
 */
package com.elsavik.link.fleet.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.elsavik.link.R
import com.elsavik.link.databinding.FragmentHomeBinding
import com.elsavik.link.fleet.FleetStore
import com.elsavik.link.util.AppLog

// =============================================================================
// 홈 탭 - 정렬된 상자를 쌓은 카드 목록.
// 상자를 탭하면 상자 탭으로 이동한다.
// =============================================================================
class HomeFragment : FleetTab() {

    private var _binding: FragmentHomeBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView.
     */
    private val binding get() = _binding!!
    private lateinit var adapter: StripAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentHomeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        adapter = StripAdapter(
            onBox = { (activity as? HomeActivity)?.selectTab(R.id.nav_boxes) },
            onPhoto = { PhotoViewActivity.open(requireContext(), it) },
        )
        binding.list.layoutManager = LinearLayoutManager(requireContext())
        binding.list.adapter = adapter
        binding.swipe.setOnRefreshListener {
            AppLog.i("Fleet", "pull to refresh")
            refresh("pulled")
        }
        super.onViewCreated(view, savedInstanceState)
    }

    override fun render(snapshot: FleetStore.Snapshot) {
        binding.swipe.isRefreshing = snapshot.refreshing
        // A box with no entry in photos gets an empty list, which StripAdapter shows as its
        // no-photo row.
        adapter.submitList(snapshot.sorted.map { box ->
            Strip(box, snapshot.photos[box.id].orEmpty())
        })

        // The empty view appears only when there are no boxes and no refresh is running, so a
        // first load shows the spinner instead.
        showEmpty(
            binding.empty,
            snapshot.boxes.isEmpty() && !snapshot.refreshing,
            R.string.home_empty_title,
            R.string.home_empty_hint,
            R.drawable.ic_home,
        ) { openAddBox() }
    }

    override fun onDestroyView() {
        _binding = null
        super.onDestroyView()
    }
}
