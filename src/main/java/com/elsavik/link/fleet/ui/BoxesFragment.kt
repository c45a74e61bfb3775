package com.elsavik.link.fleet.ui

import android.Manifest
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import coil.dispose
import coil.load
import com.elsavik.link.R
import com.elsavik.link.box.ui.BoxDetailActivity
import com.elsavik.link.boxlink.BleLinkClient
import com.elsavik.link.boxlink.BoxSession
import com.elsavik.link.boxlink.ui.BoxConnectActivity
import com.elsavik.link.boxlink.ui.FramingActivity
import com.elsavik.link.config.ui.BoxControlActivity
import com.elsavik.link.databinding.FragmentBoxesBinding
import com.elsavik.link.fleet.Ago
import com.elsavik.link.fleet.BackendApi
import com.elsavik.link.fleet.FleetBox
import com.elsavik.link.fleet.FleetPhoto
import com.elsavik.link.fleet.FleetStore
import com.elsavik.link.fleet.KnownBoxes
import com.elsavik.link.fleet.Labels
import com.elsavik.link.fleet.MotionProof
import com.elsavik.link.fleet.PhotoCdn
import com.elsavik.link.fleet.PhotoEvent
import com.elsavik.link.fleet.PhotoLibrary
import com.elsavik.link.fleet.PhotoRange
import com.elsavik.link.util.AppLog
import com.google.android.material.chip.Chip
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Boxes tab: the starred and recently opened boxes as a grid of tiles, a search of the
 * backend's boxes, a selection to take boxes off the phone, the boxes in Bluetooth range, and the
 * card of the box opened, with its identity and its photos by time range.
 */
class BoxesFragment : FleetTab() {

    private var _binding: FragmentBoxesBinding? = null
    /** Valid only between onCreateView and onDestroyView. */
    private val binding get() = checkNotNull(_binding)
    private lateinit var adapter: BoxGridAdapter

    /** The last search's boxes, or null when no search is shown. */
    private var results: List<FleetBox>? = null
    /** What the search says under the search field (searching, no match, failure), or null. */
    private var searchStatus: String? = null
    private var searchJob: Job? = null
    /** Ids of the tiles selected for removal; the selection bar shows while it is not empty. */
    private val selected = LinkedHashSet<Int>()

    // Boîtes à portée (scan BLE) et la pulsation du bouton.
    private var ble: BleLinkClient? = null
    private val nearby = LinkedHashMap<String, Int>()   // nom de boîte → dernier RSSI observé
    private var pulse: ObjectAnimator? = null

    // ── the card ────────────────────────────────────────────────────────────

    /** The box whose card is open, or null while the card is closed. */
    private var openBox: FleetBox? = null
    /** What the card pages through: the box's strip, or the pages read of the open range. */
    private var photos: List<FleetPhoto> = emptyList()
    /** Index in [photos] of the photo shown. */
    private var shown = 0
    /** The range whose photos are shown, or null while the card shows the strip. */
    private var range: PhotoRange? = null
    /** Every range read for the open box, so that switching back resumes where it was. */
    private val ranges = mutableMapOf<PhotoRange, RangeState>()
    /** The next page of the open range. */
    private var nextPage = 2
    /** How many photos the backend counts in the open range. */
    private var rangeTotal = 0
    /** Ranges start at the phone's midnight. */
    private val zone: TimeZone = TimeZone.getDefault()

    /** One range as read so far: its photos, the backend's count, the next page and its start. */
    class RangeState(var photos: List<FleetPhoto>, var total: Int, var nextPage: Int, val from: Long?)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentBoxesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val ctx = requireContext()
        adapter = BoxGridAdapter(
            starred = { KnownBoxes.isFlagged(ctx, it.id) },
            // While a selection is going on, a tap adds to it or takes from it.
            onOpen = { box, _ -> if (selected.isEmpty()) openCard(box) else toggleSelected(box) },
            onLongPress = { box, _ -> toggleSelected(box) },
        )
        binding.grid.layoutManager = GridLayoutManager(ctx, COLUMNS).apply {
            // Headers take a whole row.
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int) =
                    if (adapter.currentList.getOrNull(position) is Cell.Header) COLUMNS else 1
            }
        }
        binding.grid.adapter = adapter
        binding.swipe.setOnRefreshListener { AppLog.i("Fleet", "pull to refresh"); refresh("pulled") }

        binding.inputSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search(binding.inputSearch.text.toString())
                true
            } else false
        }
        // Emptying the field puts the shelf back on its own.
        binding.inputSearch.doAfterTextChanged {
            if (it.isNullOrBlank() && (results != null || searchStatus != null)) clearSearch()
        }
        binding.btnNearby.setOnClickListener { openNearby() }
        binding.btnCancelSelection.setOnClickListener { selected.clear(); renderGrid() }
        binding.btnRemoveSelection.setOnClickListener { confirmRemove() }

        val card = binding.card
        card.btnClose.setOnClickListener { closeCard() }
        card.scrim.setOnClickListener { closeCard() }
        card.btnStar.setOnClickListener { openBox?.let { toggleStar(it) } }
        // The header leads to the box's own screen.
        listOf(card.tvTitle, card.tvSubtitle).forEach { header ->
            header.setOnClickListener { openBox?.let { BoxDetailActivity.open(ctx, it.id) } }
        }
        card.btnLive.setOnClickListener { openLive() }
        card.btnRemote.setOnClickListener { openRemote() }
        card.photo.onSwipe = { step -> if (shown + step in photos.indices) showPhoto(shown + step) }
        // The viewer goes on through the range the card shows, past what the card read of it.
        card.photo.setOnClickListener {
            val box = openBox ?: return@setOnClickListener
            val read = range?.let { ranges[it] }?.let { PhotoViewActivity.Companion.Range(box.id, it.from, zone.id, 12) }
            photos.getOrNull(shown)?.let { PhotoViewActivity.open(ctx, it, photos, read, nextPage, rangeTotal) }
        }
        buildChips()
        // render reads the adapter, so it is set before the base class starts collecting.
        super.onViewCreated(view, savedInstanceState)
    }

    override fun render(snapshot: FleetStore.Snapshot) {
        binding.swipe.isRefreshing = snapshot.refreshing
        renderGrid(snapshot)
        // The open card takes the shelf's newer reading of its box, keeping an identity it learned.
        val open = openBox ?: return
        val fresh = snapshot.box(open.id) ?: return
        fresh.copy(identity = fresh.identity ?: open.identity).also {
            openBox = it
            renderCardHeader(it)
        }
    }

    /** Results, then starred, then recent boxes, each under its header. */
    private fun renderGrid(snapshot: FleetStore.Snapshot = FleetStore.state.value) {
        val ctx = context ?: return
        val b = _binding ?: return
        // A box the backend has not listed yet shows from what the phone keeps of it.
        fun box(e: KnownBoxes.Entry) = snapshot.box(e.id)
            ?: FleetBox(e.id, e.imei, e.site, null, null, null, 0L, null, emptyList(), null, null)
        val starred = KnownBoxes.flagged(ctx).map(::box)
        val recent = KnownBoxes.recent(ctx).map(::box)
        selected.retainAll((starred + recent).map { it.id }.toSet())

        val cells = mutableListOf<Cell>()
        results?.takeIf { it.isNotEmpty() }?.let { hits ->
            cells += Cell.Header(getString(R.string.boxes_section_results))
            hits.mapTo(cells) { Cell.Tile(it, KnownBoxes.isFlagged(ctx, it.id)) }
        }
        if (starred.isNotEmpty()) {
            cells += Cell.Header(getString(R.string.boxes_section_starred))
            starred.mapTo(cells) { Cell.Tile(it, true, it.id in selected) }
        }
        if (recent.isNotEmpty()) {
            cells += Cell.Header(getString(R.string.boxes_section_recent))
            recent.mapTo(cells) { Cell.Tile(it, false, it.id in selected) }
        }
        adapter.submitList(cells)

        b.selectionBar.isVisible = selected.isNotEmpty()
        b.tvSelection.text = getString(R.string.boxes_selected, selected.size)
        val status = searchStatus ?: snapshot.error
        b.tvStatus.isVisible = status != null
        b.tvStatus.text = status
        showEmpty(
            b.empty, cells.isEmpty() && searchStatus == null,
            R.string.boxes_empty_title, R.string.boxes_empty_hint,
            R.drawable.ic_search,
        ) { b.inputSearch.requestFocus() }
    }

    // ── search ──────────────────────────────────────────────────────────────

    /** Looks [query] up by number, IMEI, site or project; the hits show above the shelf. */
    private fun search(query: String) {
        val q = query.trim()
        if (q.isEmpty()) return
        searchJob?.cancel()
        results = null
        searchStatus = getString(R.string.boxes_searching)
        renderGrid()
        searchJob = viewLifecycleOwner.lifecycleScope.launch {
            try {
                val hits = BackendApi.search(q)
                results = hits
                searchStatus = if (hits.isEmpty()) getString(R.string.boxes_no_result, q) else null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLog.w("Fleet", "search \"$q\" failed: ${e.javaClass.simpleName}: ${e.message}")
                searchStatus = getString(R.string.boxes_search_error, e.message ?: e.javaClass.simpleName)
            }
            renderGrid()
        }
    }

    private fun clearSearch() {
        searchJob?.cancel()
        results = null
        searchStatus = null
        renderGrid()
    }

    // ── selection ───────────────────────────────────────────────────────────

    private fun toggleSelected(box: FleetBox) {
        // A search hit that is not on the phone has nothing to remove.
        if (KnownBoxes.entry(requireContext(), box.id) == null) return
        if (!selected.remove(box.id)) selected += box.id
        renderGrid()
    }

    private fun confirmRemove() {
        val ids = selected.toList()
        if (ids.isEmpty()) return
        val builder = AlertDialog.Builder(requireContext())
        if (ids.size == 1) {
            builder.setTitle(getString(R.string.boxes_remove_title, "T-${ids[0]}"))
                .setMessage(R.string.boxes_remove_message)
        } else {
            builder.setTitle(getString(R.string.boxes_remove_many_title, ids.size))
                .setMessage(R.string.boxes_remove_many_message)
        }
        builder.setPositiveButton(R.string.boxes_remove_action) { _, _ -> remove(ids) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** Takes [ids] off the phone: off the shelf, starred or not, and out of the store. */
    private fun remove(ids: List<Int>) {
        val ctx = context ?: return
        ids.forEach {
            KnownBoxes.forget(ctx, it)
            FleetStore.forget(it)
        }
        selected.clear()
        if (openBox?.id in ids) closeCard()
        Toast.makeText(ctx, getString(R.string.boxes_removed_toast, ids.joinToString { "T-$it" }),
            Toast.LENGTH_SHORT).show()
        renderGrid()
    }

    private fun toggleStar(box: FleetBox) {
        val ctx = requireContext()
        val on = !KnownBoxes.isFlagged(ctx, box.id)
        KnownBoxes.setFlagged(ctx, box.id, on, box.siteName, box.imei)
        Toast.makeText(ctx, getString(if (on) R.string.boxes_starred_toast else R.string.boxes_unstarred_toast,
            box.tNumber), Toast.LENGTH_SHORT).show()
        renderCardHeader(openBox ?: box)
        renderGrid()
        viewLifecycleOwner.lifecycleScope.launch {
            // A starred box has its photos fetched now, and the refresh reads its .stats.
            if (on) prefetchStrip(ctx, box)
            refreshStoreOnStar(ctx)
        }
    }

    // ── the card ────────────────────────────────────────────────────────────

    private fun openCard(box: FleetBox) {
        val ctx = requireContext()
        // Opening a box puts it on the shelf, or restarts its days there.
        KnownBoxes.touch(ctx, box.id, box.siteName, box.imei)
        val opened = box.copy(identity = box.identity ?: FleetStore.state.value.identities[box.id])
        openBox = opened
        photos = FleetStore.knownStrip(ctx, box.id)
        shown = 0
        range = null
        ranges.clear()
        nextPage = 2
        rangeTotal = 0

        val card = binding.card
        card.cardRoot.isVisible = true
        card.photoChips.clearCheck()
        card.rangeProgress.isVisible = false
        renderCardHeader(opened)
        renderCardLink()
        if (photos.isEmpty()) {
            clearPhoto()
            card.tvCaption.text = getString(R.string.boxes_card_loading)
        } else {
            showPhoto(0)
        }
        renderGrid()

        val scope = viewLifecycleOwner.lifecycleScope
        scope.launch { openCardPhotos(ctx, box) }
        scope.launch { openCardIdentity(ctx, box) }
        // A box the shelf has not read yet (a search hit) is read now.
        if (FleetStore.state.value.box(box.id) == null) scope.launch { refreshStoreOnOpen(ctx) }
    }

    private fun closeCard() {
        openBox = null
        photos = emptyList()
        range = null
        ranges.clear()
        val card = _binding?.card ?: return
        clearPhoto()
        card.cardRoot.isVisible = false
    }

    private fun clearPhoto() {
        val view = binding.card.photo
        view.dispose()
        view.setImageDrawable(null)
        view.showZones = false
        view.proof = null
        view.zones = emptyList()
        binding.card.tvCounter.text = ""
    }

    /** The box's number, site, state and what is known of it. */
    private fun renderCardHeader(box: FleetBox) {
        val ctx = context ?: return
        val card = _binding?.card ?: return
        card.tvTitle.text = box.tNumber
        card.tvSubtitle.text = listOfNotNull(box.siteName, box.projectName).joinToString(" · ")
        card.tvState.text = Labels.state(ctx, box.stateEnum)
        card.tvState.setTextColor(ContextCompat.getColor(ctx, Labels.stateColor(box.stateEnum)))
        val starred = KnownBoxes.isFlagged(ctx, box.id)
        card.btnStar.setImageResource(if (starred) R.drawable.ic_star else R.drawable.ic_star_border)
        card.btnStar.contentDescription =
            getString(if (starred) R.string.boxes_starred else R.string.boxes_star_toggle)
        card.entries.removeAllViews()
        listOfNotNull(
            box.identity?.label,
            box.firmware?.let { getString(R.string.fleet_firmware, it) },
            box.lastCommand?.let { getString(R.string.fleet_last_command, it.text, Ago.fr(ctx, it.sentAt)) },
        ).forEach { line ->
            card.entries.addView(TextView(ctx).apply {
                setTextAppearance(R.style.SectionBody)
                text = line
                setPadding(0, (4 * resources.displayMetrics.density).toInt(), 0, 0)
            })
        }
    }

    /** Whether the box link is open with [box]. */
    private fun linked(box: FleetBox) =
        BoxSession.isConnected && BoxSession.boxName.removePrefix("T-").toIntOrNull() == box.id

    /** The remote button shows whether the box link is open, and with which box. */
    private fun renderCardLink() {
        val ctx = context ?: return
        val card = _binding?.card ?: return
        val box = openBox ?: return
        val linked = linked(box)
        if (linked) card.btnRemote.setColorFilter(ContextCompat.getColor(ctx, R.color.accent))
        else card.btnRemote.clearColorFilter()
        card.btnRemote.contentDescription = when {
            linked -> getString(R.string.box_remote_paired, box.tNumber)
            BoxSession.isConnected -> getString(R.string.box_remote_elsewhere, BoxSession.boxName)
            else -> getString(R.string.box_remote)
        }
    }

    /** Live view of the linked box, else the connection to one. */
    private fun openLive() {
        val box = openBox ?: return
        val ctx = requireContext()
        startActivity(Intent(ctx,
            if (linked(box)) FramingActivity::class.java else BoxConnectActivity::class.java))
    }

    /** The box's controls; with its link open, first the choice to close the link. */
    private fun openRemote() {
        val box = openBox ?: return
        val ctx = requireContext()
        if (!linked(box)) {
            BoxControlActivity.open(ctx, box.id)
            return
        }
        AlertDialog.Builder(ctx)
            .setTitle(getString(R.string.box_remote_paired, box.tNumber))
            .setMessage(R.string.box_remote_close_sub)
            .setPositiveButton(R.string.box_remote_close) { _, _ ->
                viewLifecycleOwner.lifecycleScope.launch { disconnectAndRender() }
            }
            .setNegativeButton(R.string.box_remote_keep) { _, _ -> BoxControlActivity.open(ctx, box.id) }
            .show()
    }

    /** One chip per range, then the link to the box's gallery. */
    private fun buildChips() {
        val ctx = requireContext()
        val group = binding.card.photoChips
        group.removeAllViews()
        PhotoRange.entries.forEach { r ->
            group.addView(Chip(ctx).apply {
                id = View.generateViewId()
                text = r.label
                tag = r
                isCheckable = true
                setOnClickListener { pickRange(r) }
            })
        }
        group.addView(Chip(ctx).apply {
            text = getString(R.string.box_card_all_photos)
            setOnClickListener { openBox?.let { GalleryActivity.open(ctx, it.id, it.tNumber) } }
        })
    }

    /**
     * Shows [r]'s photos: from what was read of it, or read now. A range picked anew may widen
     * when it holds no photo; the range shown, picked again, is read again as it is.
     */
    private fun pickRange(r: PhotoRange) {
        val box = openBox ?: return
        val keep = photos.getOrNull(shown)?.hash
        val known = ranges[r]
        if (known != null && r != range) {
            range = r
            apply(known, keep)
            return
        }
        val fallback = r != range
        ranges.remove(r)
        binding.card.rangeProgress.isVisible = true
        viewLifecycleOwner.lifecycleScope.launch { loadRange(r, box, fallback, keep) }
    }

    /** Shows a range as read, on the photo [keepHash] when it holds it, else on its newest. */
    private fun apply(state: RangeState, keepHash: String?) {
        val card = _binding?.card ?: return
        photos = state.photos
        rangeTotal = state.total
        nextPage = state.nextPage
        card.photoChips.children.firstOrNull { it.tag == range }?.let { card.photoChips.check(it.id) }
        if (photos.isEmpty()) {
            clearPhoto()
            card.tvCaption.text = getString(R.string.boxes_card_range_empty, range?.label.orEmpty())
            return
        }
        showPhoto(photos.indexOfFirst { it.hash == keepHash }.coerceAtLeast(0))
    }

    /** "3 of 40": the photo shown, out of the open range's count or the strip's size. */
    private fun counterText(): String =
        if (photos.isEmpty()) ""
        else getString(R.string.boxes_card_photos, shown + 1, if (range != null) rangeTotal else photos.size)

    private fun showPhoto(i: Int) {
        val card = _binding?.card ?: return
        val photo = photos.getOrNull(i) ?: return
        shown = i
        card.photo.showZones = false
        card.photo.proof = null
        card.photo.zones = emptyList()
        card.photo.load(photo.screenUrl) {
            placeholder(R.drawable.bg_thumb)
            error(R.drawable.ic_photo_camera)
        }
        card.tvCaption.text = Ago.dateTimeFr(photo.takenAt)
        card.tvCounter.text = counterText()
        val scope = viewLifecycleOwner.lifecycleScope
        scope.launch { updatePhotoCard(photo, card.photo) }
        // Near the end of what was read of a range, its next page is read.
        val r = range ?: return
        val box = openBox ?: return
        if (i >= photos.size - NEAR_END && photos.size < rangeTotal) {
            scope.launch { loadNextRangePage(box, ranges[r]?.from, nextPage, r) }
        }
    }

    /** Déconnecte la session de boîte puis redessine le lien de la fiche. */
    private suspend fun disconnectAndRender() {
        // Disconnect runs on IO; rendering then resumes on the caller's dispatcher.
        withContext(Dispatchers.IO) { BoxSession.disconnect() }
        renderCardLink()
    }

    /**
     * Lit l'event de la photo choisie depuis ses métadonnées, pour la preuve
     * de mouvement et la grille.
     */
    private fun fetchPhotoEvent(photo: FleetPhoto): PhotoEvent? =
        runCatching { PhotoEvent.fromJpeg(PhotoCdn.metadata(photo)) }
            // Un échec de lecture donne null : l'appelant se replie sur l'origine.
            .getOrElse { null }

    /**
     * Appends one 12-photo page to the open range and mirrors the result into its cached state.
     */
    private suspend fun loadNextRangePage(
        box: FleetBox,
        rangeStart: Long?,
        requestedPage: Int,
        ranged: PhotoRange,
    ) {
        try {
            val page = PhotoLibrary.since(box.id, rangeStart, zone, requestedPage, 12)
            // The card may have closed or moved to another range/box while the
            // page was loading; the page is then dropped.
            if (openBox?.id != box.id || range != ranged) return

            // Deduplicate by hash so overlapping pages never show a photo twice.
            val seen = photos.mapTo(HashSet()) { it.hash }
            val fresh = page.photos.filter { it.hash !in seen }
            // This tests the raw page, not the fresh ones, so a page of only duplicates still advances
            // nextPage.
            if (page.photos.isEmpty()) {
                // An empty page ends the range: settle for what actually arrived.
                rangeTotal = photos.size
            } else {
                photos = photos + fresh
                nextPage = requestedPage + 1
            }
            // Keeps the cached range in step, so switching back resumes here.
            ranges[ranged]?.let {
                it.photos = photos
                it.nextPage = nextPage
                it.total = rangeTotal
            }
            binding.card.tvCounter.text = counterText()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it is not logged as a read failure.
            throw e
        } catch (e: Exception) {
            AppLog.w("Fleet", "${box.tNumber}: page $requestedPage of ${ranged.label} unreadable: ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    private suspend fun loadRange(start: PhotoRange, box: FleetBox, fallback: Boolean, keepPhotoHash: String?) {
        try {
            var current = start
            var window: Pair<Long?, PhotoLibrary.Page>
            // An empty result with fallback allowed retries a wider range; when wider() returns null
            // the last, empty window is kept.
            while (true) {
                val rangeStart = current.from(System.currentTimeMillis(), zone)
                window = rangeStart to PhotoLibrary.since(box.id, rangeStart, zone, 1, 12)
                // The card switched box during the load, so the result is discarded.
                if (openBox?.id != box.id) return

                val page = window.second
                if (page.photos.isNotEmpty() || !fallback) break
                current = current.wider() ?: break
            }

            range = current
            val (rangeStart, result) = window
            // Page 1 is already loaded, so paging continues from 2.
            ranges[current] = BoxesFragment.RangeState(result.photos, result.total, 2, rangeStart)
            AppLog.d("Fleet", "${box.tNumber}: ${current.label} · ${result.photos.size} of ${result.total} photo(s) on the first page")
            apply(ranges.getValue(current), keepPhotoHash)
        } catch (e: CancellationException) {
            // Rethrown so cancellation is not reported as a failed range.
            throw e
        } catch (e: Exception) {
            AppLog.w("Fleet", "${box.tNumber}: ${start.label} unreadable: ${e.javaClass.simpleName}: ${e.message}")
            if (photos.isEmpty()) {
                binding.card.tvCaption.text = getString(R.string.boxes_card_range_failed)
            } else {
                // Photos are already shown: report the failure with a toast.
                Toast.makeText(context ?: return, R.string.boxes_card_range_failed, Toast.LENGTH_SHORT).show()
            }
        } finally {
            // The binding can disappear if the fragment was destroyed.
            _binding?.card?.rangeProgress?.visibility = View.GONE
        }
    }

    private suspend fun openCardIdentity(ctx: Context, box: FleetBox) {
        val identity = FleetStore.identity(ctx, box.id) ?: return
        // Dropped if the card closed or switched box while the identity loaded.
        val current = openBox?.takeIf { it.id == box.id } ?: return
        current.copy(identity = identity).also {
            openBox = it
            renderCardHeader(it)
        }
    }

    private suspend fun openCardPhotos(ctx: Context, box: FleetBox) {
        val strip = FleetStore.strip(ctx, box.id)
        // The strip applies only while this box's card is open and no range has taken over the photos.
        val stillOpen = openBox?.id == box.id && ranges.isEmpty()
        if (!stillOpen) return
        // Read before photos is replaced.
        val previous = photos.getOrNull(shown)?.hash
        val firstChanged = strip.firstOrNull()?.hash != photos.firstOrNull()?.hash
        photos = strip
        when {
            strip.isEmpty() -> {
                binding.card.tvCaption.text = getString(R.string.boxes_card_no_photo)
                binding.card.tvCounter.text = ""
            }
            // Show the first photo when nothing was shown yet, or when the first photo was shown and
            // it changed.
            previous == null || (shown == 0 && firstChanged) ->
                showPhoto(0)
            else -> {
                // Try to stay on the photo we were looking at.
                val index = strip.indexOfFirst { it.hash == previous }
                if (index < 0) showPhoto(0) else {
                    shown = index
                    binding.card.tvCounter.text = counterText()
                }
            }
        }
    }

    /** Recharge le store à l'ouverture d'une fiche. */
    private suspend fun refreshStoreOnOpen(ctx: Context) {
        // Suspends until the store reload ends; exceptions reach the caller uncaught.
        FleetStore.refresh(ctx)
    }

    /**
     * Suspends until the store reload ends; exceptions reach the caller uncaught.
     */
    private suspend fun refreshStoreOnStar(ctx: Context) {
        FleetStore.refresh(ctx)
    }

    /** Lit la bande de photos d'une Devisu dans le store ; un échec est ignoré, l'annulation remonte. */
    private suspend fun prefetchStrip(ctx: Context, box: FleetBox) {
        try {
            FleetStore.strip(ctx, box.id)
        } catch (e: CancellationException) {
            // Rethrown so cancellation still stops the coroutine instead of being swallowed by the
            // Throwable catch below.
            throw e
        } catch (e: Throwable) {
            // Échec ignoré : le résultat n'est pas utilisé.
        }
    }

    /**
     * Reprojette la preuve et le subtitle sur la photo qu'on est en train de
     * regarder — ignorée si, quand l'event se charge, la page est déjà sur
     * une autre.
     */
    private suspend fun updatePhotoCard(photo: FleetPhoto, view: ZoomPhotoView) {
        // Reads metadata on IO and falls back to the origin event. If neither yields an event, nothing
        // on the card changes.
        val ev = withContext(Dispatchers.IO) { fetchPhotoEvent(photo) }
            ?: PhotoEvent.fromOrigin(photo.originEvent)
            ?: return
        // Rechecked after the suspension, because the card may have closed or paged to another photo
        // while loading.
        if (openBox == null || photos.getOrNull(shown)?.hash != photo.hash) return
        val motion = ev.motion
        // La preuve n'est gardée que si elle vient de la même caméra et n'est
        // pas une simple référence.
        val proof = MotionProof.parse(motion?.optJSONObject("proof"))
            ?.takeIf { ev.camera.equals(motion?.optString("camera"), ignoreCase = true) }
            ?.takeIf { motion?.optString("proofProjection") != "reference-only" }
        view.proof = proof
        view.zones = ev.gridZones
        // Rejoue le clignotement des zones.
        view.blinkZones = true
        // Zones are shown when there is a kept proof or at least one grid zone.
        view.showZones = proof != null || ev.gridZones.isNotEmpty()
        // Légende : date, mention de détection s'il y a un mouvement, puis
        // l'étiquette nocturne s'il y en a une.
        binding.card.tvCaption.text = Ago.dateTimeFr(photo.takenAt) +
            (if (motion != null) " · ${getString(R.string.boxes_card_detection)}" else "") +
            ev.nightLabel?.let { " · $it" }.orEmpty()
    }

    // ---- Boîtes à portée (scan BLE) ----

    override fun onResume() { super.onResume(); startProximityScan() }

    override fun onPause() {
        super.onPause()
        ble?.stopScan(); ble = null; stopPulse()
        nearby.clear()
    }

    @SuppressLint("MissingPermission")
    private fun startProximityScan() {
        // Without the permission there is no scan, so nearby stays empty and the button opens
        // control directly.
        if (!hasBlePermission()) return
        val client = BleLinkClient(requireContext())
        val started = client.startScan { box ->
            val name = box.name.takeIf { it.isNotBlank() } ?: return@startScan
            // put returns the previous RSSI, so null means the first sighting of this name. Later
            // scans only refresh its RSSI, without logging or restarting the pulse.
            if (nearby.put(name, box.rssi) == null) {
                // Logguée une seule fois par boîte (pas une par scan).
                AppLog.i("Fleet", "box in range: $name (${box.rssi} dBm)")
                // Scan results can arrive while no view exists; the box is still recorded, only
                // the pulse is skipped.
                if (_binding != null) startPulse()
            }
        }
        // Only a client whose scan actually started is kept, so onPause and onDestroyView stop
        // only a live scan.
        ble = if (started) client else null
    }

    private fun startPulse() {
        val b = _binding ?: return
        b.btnNearby.setColorFilter(ContextCompat.getColor(requireContext(), R.color.accent))
        // The tint is reapplied, but a running animator is never doubled.
        if (pulse?.isRunning == true) return
        // 900 ms each way with REVERSE: alpha goes 1 → 0.35 → 1 every 1.8 s until cancelled.
        pulse = ObjectAnimator.ofFloat(b.btnNearby, View.ALPHA, 1f, 0.35f).apply {
            duration = 900L
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.REVERSE
            start()
        }
    }

    private fun stopPulse() {
        pulse?.cancel(); pulse = null
        _binding?.btnNearby?.let { it.alpha = 1f; it.clearColorFilter() }
    }

    /** Tap sur le bouton : sans boîte à portée, ouvre l'écran de contrôle sans boîte
     *  choisie ; sinon propose les boîtes à portée. */
    private fun openNearby() {
        if (nearby.isEmpty()) { BoxControlActivity.open(requireContext()); return }
        // Les boîtes à portée, de la plus proche à la plus lointaine, + une ligne
        // « autre boîte… ».
        val sorted = nearby.entries.sortedByDescending { it.value }
        val items = (sorted.map { it.key } + getString(R.string.fleet_nearby_other)).toTypedArray()
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.fleet_nearby_title)
            .setItems(items) { _, which ->
                if (which < sorted.size) {
                    // A name like "T-12" gives 12. A name without a numeric suffix gives null and
                    // opens the screen with no box chosen.
                    BoxControlActivity.open(requireContext(),
                        sorted[which].key.removePrefix("T-").toIntOrNull())
                } else {
                    BoxControlActivity.open(requireContext())
                }
            }
            .show()
    }

    private fun hasBlePermission(): Boolean {
        // Android 12 and later scan BLE with BLUETOOTH_SCAN; earlier versions need fine location.
        val perm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Manifest.permission.BLUETOOTH_SCAN
        else Manifest.permission.ACCESS_FINE_LOCATION
        return ContextCompat.checkSelfPermission(requireContext(), perm) == PackageManager.PERMISSION_GRANTED
    }

    override fun onDestroyView() {
        // stopPulse runs before the binding is cleared so it can still reset the button's alpha
        // and tint.
        ble?.stopScan(); ble = null; stopPulse()
        searchJob?.cancel()
        _binding = null
        super.onDestroyView()
    }

    private companion object {
        const val COLUMNS = 3
        /** How close to the end of what was read of a range the next page is read. */
        const val NEAR_END = 3
    }
}
