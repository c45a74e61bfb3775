package com.elsavik.link.fleet.ui

import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.elsavik.link.R
import com.elsavik.link.databinding.ActivityAddBoxBinding
import com.elsavik.link.fleet.BackendApi
import com.elsavik.link.fleet.FleetBox
import com.elsavik.link.fleet.FleetStore
import com.elsavik.link.fleet.FollowedBoxes
import com.elsavik.link.ui.SecureActivity
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * "Ajouter un boîtier": searches the boxes matching the entered text and follows the chosen ones.
 *
 * Every [FleetBox] that comes back is shown, and the technician explicitly taps the ones to follow.
 * ZERO hits → an explicit message; nothing is auto-followed.
 */
class AddBoxActivity : SecureActivity() {

    private lateinit var binding: ActivityAddBoxBinding
    private lateinit var adapter: HitAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAddBoxBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(getString(R.string.add_title))

        adapter = HitAdapter(
            isFollowed = { FollowedBoxes.isFollowed(this, it.id) },
            onFollow = { follow(it) },
        )
        binding.results.layoutManager = LinearLayoutManager(this)
        binding.results.adapter = adapter

        // Search on the keyboard's search action as well as on the end icon.
        binding.inputQuery.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search()
                true
            } else false
        }
        // The right-hand end icon of the TextInputLayout triggers the search.
        (binding.inputQuery.parent.parent as? TextInputLayout)
            ?.setEndIconOnClickListener { search() }
    }

    private fun search() {
        val q = binding.inputQuery.text.toString().trim()
        // A blank query does nothing and leaves the previous results and status in place.
        if (q.isEmpty()) return
        binding.tvStatus.text = getString(R.string.add_searching)
        // Clears the old hits so they aren't shown beside the "searching" status.
        adapter.submitList(emptyList())

        lifecycleScope.launch {
            try {
                val hits = BackendApi.search(q)
                adapter.submitList(hits)
                binding.tvStatus.text =
                    if (hits.isEmpty()) getString(R.string.add_no_result, q) else ""
            } catch (_: BackendApi.Unauthorized) {
                finish() // not authorized anymore: leave the screen
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                binding.tvStatus.text =
                    getString(R.string.add_error, e.message ?: e.javaClass.simpleName)
            }
        }
    }

    private fun follow(hit: FleetBox) {
        FollowedBoxes.follow(this, FollowedBoxes.Entry(hit.id, hit.siteName, hit.imei))
        // Redraws only the tapped row so its followed state is re-read.
        adapter.notifyItemChanged(adapter.currentList.indexOf(hit))
        Toast.makeText(
            this,
            getString(R.string.add_followed_toast, "T-${hit.id}"),
            Toast.LENGTH_SHORT,
        ).show()
        // Refresh the fleet right away.
        lifecycleScope.launch { FleetStore.refresh(this@AddBoxActivity) }
    }
}
