package com.elsavik.link.fleet.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elsavik.link.R
import com.elsavik.link.databinding.FragmentEventsBinding
import com.elsavik.link.fleet.EventFilter
import com.elsavik.link.fleet.EventNotifier
import com.elsavik.link.fleet.FleetPhoto
import com.elsavik.link.fleet.FleetStore
import com.elsavik.link.fleet.KnownBoxes
import com.elsavik.link.fleet.PhotoLibrary
import com.elsavik.link.recognition.BoxVerdicts
import com.elsavik.link.recognition.FactsReader
import com.elsavik.link.recognition.PhotoFacts
import com.elsavik.link.recognition.PhotoFilter
import com.elsavik.link.util.AppLog
import com.google.android.material.chip.Chip
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

// Photos of the chosen boxes, grouped by day, newest first, in a 2-column grid.
class EventsFragment : FleetTab() {

    private var _binding: FragmentEventsBinding? = null
    private val binding get() = _binding!!

    private lateinit var adapter: EventsAdapter

    // Every photo read in this session, keyed by hash. Kept whole and re-filtered
    // in memory on each render, so changing a filter downloads nothing again.
    private val history = LinkedHashMap<String, FleetPhoto>()

    // For each box: the page number to ask for next, and whether it has no more
    // pages. Each call to loadMore reads one more page per box instead of
    // starting again from the first.
    private val pages = mutableMapOf<Int, Int>()
    private val finished = mutableSetOf<Int>()
    private lateinit var reader: FactsReader

    private var fetching = false

    // One chip per Events filter. Kept so the labels update without rebuilding the group.
    private var chips = emptyMap<PhotoFilter, Chip>()

    // --- push alerts ------------------------------------------------------
    // Notification permission (Android 13+) is asked only once the bell is tapped.
    private val askPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) enableNotify()
        else Toast.makeText(requireContext(), R.string.events_notify_denied, Toast.LENGTH_LONG).show()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentEventsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        adapter = EventsAdapter { photo ->
            // Opens the photo with the rest of the grid to flick through.
            val all = adapter.currentList.filterIsInstance<Row.Shot>().map { it.photo }
            // Only the rows now shown are passed, so the viewer follows the current filter.
            PhotoViewActivity.open(requireContext(), photo, all)
        }
        val grid = GridLayoutManager(requireContext(), 2).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // Day headers take the whole row, and photos take one of the two columns.
                override fun getSpanSize(pos: Int): Int =
                    if (adapter.getItem(pos) is Row.Day) 2 else 1
            }
        }
        binding.grid.apply {
            layoutManager = grid
            adapter = this@EventsFragment.adapter
        }

        // The reader runs in the view's scope, so its work ends with the view.
        reader = FactsReader(viewLifecycleOwner.lifecycleScope, requireContext()) { renderSoon() }
        binding.grid.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(rv: RecyclerView, state: Int) {
                if (state != RecyclerView.SCROLL_STATE_IDLE) return
                val first = grid.findFirstVisibleItemPosition()
                // A negative position means no row is visible.
                if (first < 0) return
                // The last position is raised to at least the first, so the range is never
                // reversed.
                val last = grid.findLastVisibleItemPosition().coerceAtLeast(first)
                val seen = (first..last).mapNotNull { (adapter.currentList.getOrNull(it) as? Row.Shot)?.photo }
                reader.prioritize(seen)
            }
        })

        // Pull to refresh: forget what was read and read again from the newest page.
        binding.swipe.setOnRefreshListener {
            // Everything is cleared before loadMore, so it starts again at page 1 for every box.
            AppLog.i("Fleet", "pull to refresh — photos read again from the newest")
            history.clear(); pages.clear(); finished.clear(); reader.reset()
            refresh("pulled")
            loadMore()
        }

        binding.btnMore.setOnClickListener { loadMore() }

        // The chips are built once, one for every filter on offer.
        chips = FilterChips.build(
            binding.filterChips,
            PhotoFilter.values().toList(),
            EventFilter.get(requireContext()).kind,
        ) { setKind(it) }

        // Which boxes is chosen by tapping the chip that says so, or its ✕.
        binding.chipBoxes.setOnClickListener { pickBoxes() }
        binding.chipBoxes.setOnCloseIconClickListener { pickBoxes() }
        binding.btnNotify.setOnClickListener { toggleNotify() }

        renderFilterBar()

        super.onViewCreated(view, savedInstanceState)
    }

    // The bell has to reflect the saved state every time the tab comes back.
    override fun onResume() {
        super.onResume()
        if (_binding != null) renderFilterBar()
    }

    override fun render(snapshot: FleetStore.Snapshot) {
        val ctx = context ?: return
        // Two spinners can turn at the same time and they mean different things.
        binding.swipe.isRefreshing = snapshot.refreshing || fetching
        // The box filter applies to the whole history, not just to the new
        // photos that arrive: change the boxes and the earlier ones disappear/return too.
        val boxes = EventFilter.boxes(ctx).toSet()
        val kindFilter = EventFilter.get(ctx).kind

        // Photos of boxes no longer chosen are dropped from the history.
        history.values.removeAll { it.deviceId !in boxes }
        // Photos are keyed by hash, so a photo from both the snapshot and a page appears once, and
        // the later copy replaces the earlier one.
        snapshot.photos.filterKeys { it in boxes }.values.flatten().forEach { history[it.hash] = it }

        val all = history.values.sortedByDescending { it.takenAt }

        // Only a real filter needs the facts of the photos read.
        if (kindFilter != PhotoFilter.ALL) reader.enqueue(all)

        // Any other filter than ALL keeps only photos whose facts are known to match.
        val filtered = if (kindFilter == PhotoFilter.ALL) all
            else all.filter { kindFilter.keeps(PhotoFacts.known(ctx, it)) == true }

        adapter.submitList(group(filtered))

        // The chip of the current filter shows while its facts are still being read.
        chips.forEach { (kind, chip) ->
            FilterChips.label(chip, kind, null, kind == kindFilter && reader.busy)
        }

        renderStatus()

        // Two empties that should not be confused: nothing read from the boxes, and a
        // filter which hides everything.
        val filteredOut = all.isNotEmpty() && filtered.isEmpty() && !reader.busy
        showEmpty(
            binding.empty,
            (all.isEmpty() && !snapshot.refreshing && !fetching) || filteredOut,
            if (filteredOut) R.string.events_filter_empty_title else R.string.events_empty_title,
            if (filteredOut) R.string.events_filter_empty_hint
            else if (boxes.isEmpty()) R.string.events_empty_unstarred else R.string.events_empty_hint,
            R.drawable.ic_photo_library,
            action = if (boxes.isEmpty()) ({ openBoxes() }) else null,
        )

        // Nothing read yet for the chosen boxes: fetch the first pages.
        if (all.isEmpty() && boxes.isNotEmpty() && !fetching && pages.isEmpty()) loadMore()
    }

    // Verdicts come back one by one; a quarter second folds a burst of answers
    // into one redraw.
    private var renderQueued = false
    private fun renderSoon() {
        // Calls that come in while a redraw is pending are dropped. The one delayed redraw reads
        // the newest store state.
        if (renderQueued) return
        renderQueued = true
        _binding?.root?.postDelayed({
            renderQueued = false
            // The view may be gone by the time the delay ends.
            if (_binding != null) render(FleetStore.state.value)
        }, 250)
    }

    // One status line for page reads and for fact reads.
    private fun renderStatus() {
        val b = _binding ?: return
        when {
            fetching -> ReadStatus.show(b.status, getString(R.string.read_status_pages_start), 0, 0)
            reader.busy -> ReadStatus.show(
                b.status, getString(R.string.read_status_verdicts, reader.read + reader.failed, reader.queued),
                reader.read + reader.failed, reader.queued,
            )
            else -> ReadStatus.hide(b.status)
        }
    }

    // Paints the filter bar from the saved state, so the bell never lies about
    // what is actually armed.
    private fun renderFilterBar() {
        val ctx = context ?: return
        val f = EventFilter.get(ctx)
        val all = KnownBoxes.flagged(ctx).map { it.id }
        val boxes = EventFilter.boxes(ctx)

        binding.chipBoxes.text = when {
            // With no box saved or every flagged box chosen, the label reads as all boxes.
            boxes.isEmpty() || boxes.size == all.size -> getString(R.string.events_all_boxes)
            boxes.size <= 2 -> boxes.joinToString(", ") { "T-$it" }
            else -> "T-${boxes[0]}, T-${boxes[1]} +${boxes.size - 2}"
        }

        // The bell shows on only if the saved flag is set and posting is possible now.
        val on = f.notify && EventNotifier.canPost(ctx)
        binding.btnNotify.setImageResource(
            if (on) R.drawable.ic_bell else R.drawable.ic_bell_off
        )
        binding.btnNotify.setColorFilter(
            ContextCompat.getColor(ctx, if (on) R.color.accent else R.color.text_secondary)
        )
    }

    private fun setKind(kind: PhotoFilter) {
        val ctx = context ?: return
        // Tapping the chip that is already active changes nothing, not even the scroll position.
        if (kind == EventFilter.get(ctx).kind) return
        EventFilter.setKind(ctx, kind)
        AppLog.i("Events", "filter ${kind.label}")
        render(FleetStore.state.value)
        binding.grid.scrollToPosition(0)
    }

    // A multi-choice list of the flagged boxes. Empty = all boxes.
    private fun pickBoxes() {
        val ctx = context ?: return
        // Only flagged boxes are offered.
        val all = KnownBoxes.flagged(ctx)
        if (all.isEmpty()) { openBoxes(); return } // no flagged box: open Boxes instead

        val current = EventFilter.boxes(ctx).toSet()
        // A saved empty choice opens with no box checked.
        val checked = BooleanArray(all.size) { all[it].id in current }
        val labels = all.map { b -> "${b.tNumber}${b.site?.let { " · $it" } ?: ""}" }

        AlertDialog.Builder(ctx)
            .setTitle(R.string.events_pick_boxes)
            .setMultiChoiceItems(labels.toTypedArray(), checked) { _, i, ok -> checked[i] = ok }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val picked = all.filterIndexed { i, _ -> checked[i] }.map { it.id }.toSet()
                // Every box checked is saved as empty, which also means all boxes.
                EventFilter.setBoxes(ctx, if (picked.size == all.size) emptySet() else picked)
                AppLog.i("Events", "boxes: ${EventFilter.boxes(ctx).joinToString { "T-$it" }}")
                // Blank session: pages read for the old choice would mix with the new one.
                history.clear()
                pages.clear(); finished.clear(); reader.reset()
                renderFilterBar()
                render(FleetStore.state.value)
                loadMore()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun toggleNotify() {
        val ctx = context ?: return
        val f = EventFilter.get(ctx)
        // Already on => off.
        if (f.notify && EventNotifier.canPost(ctx)) {
            EventFilter.setNotify(ctx, false)
            EventNotifier.cancel(ctx)
            AppLog.i("Events", "notifications off")
            Toast.makeText(ctx, R.string.events_notify_off, Toast.LENGTH_SHORT).show()
            renderFilterBar()
            return
        }
        // Android 13+: the OS permission comes first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
                ctx, Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            askPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            enableNotify()
        }
    }

    private fun enableNotify() {
        val ctx = context ?: return
        // A granted permission is not enough on its own. The flag stays off unless posting is
        // possible.
        if (!EventNotifier.canPost(ctx)) {
            Toast.makeText(ctx, R.string.events_notify_denied, Toast.LENGTH_LONG).show()
            renderFilterBar()
            return
        }
        EventFilter.setNotify(ctx, true)

        // Watching starts from now.
        EventFilter.startWatchAt(ctx, System.currentTimeMillis())
        EventNotifier.schedule(ctx)
        val picked = EventFilter.boxes(ctx).joinToString { "T-$it" }
        AppLog.i("Events", "notifications on: ${EventFilter.get(ctx).kind.label} on $picked")
        Toast.makeText(
            ctx,
            getString(R.string.events_notify_on, EventFilter.get(ctx).kind.label, picked, EventNotifier.PERIOD_MIN),
            Toast.LENGTH_LONG,
        ).show()
        renderFilterBar()
    }

    private fun group(shots: List<FleetPhoto>): List<Row> {
        val ctx = requireContext()
        val today = Calendar.getInstance()
        val weekday = SimpleDateFormat("EEEE d MMMM", Locale.ENGLISH)
        return buildList {
            // groupBy keeps first-seen order, and the input is newest first. So days come newest
            // first, and each day's photos stay newest first.
            shots.groupBy { dayKey(it.takenAt) }.forEach { (key, day) ->
                val date = Calendar.getInstance().apply { timeInMillis = day.first().takenAt }
                val label = when (key) {
                    dayKey(today.timeInMillis) -> ctx.getString(R.string.events_today)
                    // 86,400,000 ms is 24 hours back from now. Its key is taken as yesterday.
                    dayKey(today.timeInMillis - 86_400_000) -> ctx.getString(R.string.events_yesterday)
                    else -> weekday.format(Date(date.timeInMillis)).replaceFirstChar(Char::uppercase)
                }
                add(Row.Day(key, label, day.size))
                // The verdict comes from the cache only, and is null for a photo not yet read.
                day.forEach { add(Row.Shot(it, BoxVerdicts.cached(ctx, it.hash)?.verdict)) }
            }
        }
    }

    /**
     * The key is the calendar day in the device's time zone, written with US digits whatever the
     * device's locale.
     */
    private fun dayKey(epochMs: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(epochMs))

    // Reads one more page of photos from every chosen box that still has some.
    private fun loadMore() {
        // Only one read runs at a time. The button is also disabled until the finally block.
        if (fetching) return
        fetching = true
        binding.btnMore.isEnabled = false
        binding.btnMore.text = "Loading…"
        renderStatus()
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // The order of the boxes does not matter: render sorts by time.
                val boxes = EventFilter.boxes(requireContext())
                // A box leaves the loop once a page reports no more, so later calls skip it. Page
                // numbers start at 1, and the number moves on only after its page has been read.
                // If a read throws, the same page is asked for again next time.
                for (box in boxes.filter { it !in finished }) {
                    val page = pages[box] ?: 1
                    val r = PhotoLibrary.page(box, page)
                    r.photos.forEach { history[it.hash] = it }
                    pages[box] = page + 1
                    if (!r.hasMore) finished.add(box)
                }
                // This is cleared before render so that the spinner, the empty state and the
                // status line no longer count this fetch as running.
                fetching = false
                render(FleetStore.state.value)
                binding.btnMore.text = if (boxes.all { it in finished })
                    "All photos shown" else "Show more photos"
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                binding.btnMore.text = "Loading interrupted · retry"
            } finally {
                fetching = false
                _binding?.btnMore?.isEnabled = true
                // The swipe spinner goes back to the store's own refresh state, because the page
                // read it also stood for is over.
                _binding?.swipe?.isRefreshing = FleetStore.state.value.refreshing
                renderStatus()
            }
        }
    }

    override fun onDestroyView() {
        // The binding lives only between onCreateView and onDestroyView. Code that can run later
        // checks it for null.
        _binding = null
        super.onDestroyView()
    }
}
