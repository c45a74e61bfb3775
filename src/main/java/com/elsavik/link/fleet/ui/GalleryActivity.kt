package com.elsavik.link.fleet.ui

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.format.DateUtils
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elsavik.link.R
import com.elsavik.link.databinding.ActivityGalleryBinding
import com.elsavik.link.fleet.DaySummaryCache
import com.elsavik.link.fleet.FleetPhoto
import com.elsavik.link.fleet.PhotoLibrary
import com.elsavik.link.recognition.BoxVerdicts
import com.elsavik.link.recognition.FactsReader
import com.elsavik.link.recognition.PhotoFacts
import com.elsavik.link.recognition.PhotoFilter
import com.elsavik.link.ui.SecureActivity
import com.elsavik.link.util.AppLog
import com.elsavik.link.util.ScreenTrace
import com.elsavik.link.util.UserAction
import com.elsavik.link.util.logIfAbandoned
import com.google.android.material.chip.Chip
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

/**
 * Browses a device's photos: a list of days, and a timeline of one day or of
 * the last hour, with an hour rail and verdict filters.
 */
class GalleryActivity : SecureActivity(), ScreenTrace.Described {

    companion object {
        private const val EXTRA_DEVICE = "device"
        private const val EXTRA_LABEL = "label"
        private const val EXTRA_DAY = "day"
        private const val EXTRA_ZONE = "zone"
        private const val EXTRA_LAST_HOUR = "lastHour"
        private const val EXTRA_DIRECT = "direct"
        private const val EXTRA_FOCUS = "focus"

        /**
         * [day] or [lastHour] opens a timeline straight away.
         *
         * [direct] makes back leave the screen instead of returning to the
         * list of days.
         *
         * [focus] is a photo hash; once its timeline is laid out, the photo's
         * hour is scrolled into view.
         */
        fun open(
            ctx: Context,
            deviceId: Int,
            label: String,
            timezone: String? = null,
            day: Long? = null,
            lastHour: Boolean = false,
            direct: Boolean = false,
            focus: String? = null,
        ) = ctx.startActivity(intent(ctx, deviceId, label, timezone, day, lastHour, direct, focus))

        /** The intent [open] starts. */
        fun intent(
            ctx: Context,
            deviceId: Int,
            label: String,
            timezone: String? = null,
            day: Long? = null,
            lastHour: Boolean = false,
            direct: Boolean = false,
            focus: String? = null,
        ): Intent {
            val i = Intent(ctx, GalleryActivity::class.java)
                .putExtra(EXTRA_DEVICE, deviceId)
                .putExtra(EXTRA_LABEL, label)
                .putExtra(EXTRA_ZONE, timezone)
                .putExtra(EXTRA_LAST_HOUR, lastHour)
                .putExtra(EXTRA_DIRECT, direct)
                .putExtra(EXTRA_FOCUS, focus)
            if (day != null) i.putExtra(EXTRA_DAY, day)
            return i
        }

        private const val MAX_DAYS = 1100
        internal const val MAX_DAY_PAGES = 20
        private const val PROBE_CONCURRENCY = 2
        private const val SLOTS = 12
        private const val SLOT_MS = 5 * 60 * 1000L
    }

    /** @param start local midnight, epoch ms. [count] is -1 until its day is asked of the box. */
    data class DayBucket(
        val start: Long,
        var count: Int = -1,
        var cover: FleetPhoto? = null,
    )

    internal lateinit var binding: ActivityGalleryBinding
    private lateinit var daysAdapter: DaysAdapter
    private lateinit var dayAdapter: DayAdapter

    private var deviceId = 0
    private var boxLabel = ""
    private var zone = TimeZone.getDefault()
    private var openDay: Long? = null
    /** Start of the last-hour window, while that is what the timeline shows. */
    private var lastHourFrom: Long? = null
    private var total = 0

    private var direct = false
    private var focus: String? = null

    private val days = mutableListOf<DayBucket>()

    /**
     * Days already asked for, from the cache or the box. A failed ask is
     * removed again so the day is retried.
     */
    private val probed = mutableSetOf<Long>()
    private val probes = Semaphore(PROBE_CONCURRENCY)

    /** The box label, for screen traces. */
    override val screenDescription: String get() = boxLabel

    private var loading: Job? = null

    /** Bumped by every timeline load, so a superseded one can tell. */
    internal var generation = 0
    /** A timeline render is already posted. */
    private var renderQueued = false

    /**
     * Whether the page cap stopped the read early ([pagesIn] of [pagesTotal]
     * pages came in).
     */
    internal var capped = false
    internal var pagesIn = 0
    internal var pagesTotal = 0
    /** Pages are still being read; the hour rail shows it. */
    internal var pagesLoading = false

    /** Every photo of the open timeline; the views below are derived from it. */
    internal var dayPhotos: List<FleetPhoto> = emptyList()
    internal lateinit var reader: FactsReader

    private var filter = PhotoFilter.ALL
    private var filterChips: Map<PhotoFilter, Chip> = emptyMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGalleryBinding.inflate(layoutInflater)
        setContentView(binding.root)

        deviceId = intent.getIntExtra(EXTRA_DEVICE, 0)
        boxLabel = intent.getStringExtra(EXTRA_LABEL) ?: "T-$deviceId"
        intent.getStringExtra(EXTRA_ZONE)?.let { zone = TimeZone.getTimeZone(it) }
        binding.tvTitle.text = boxLabel

        daysAdapter = DaysAdapter(zone) { openDay(it.start) }
        // The viewer gets the photos as listed, filtered and newest first, with the hour headers
        // left out.
        dayAdapter = DayAdapter { photo ->
            val shots = dayAdapter.currentList.filterIsInstance<DayRow.Shot>().map { it.photo }
            PhotoViewActivity.open(this, photo, shots)
        }

        // The override below, which the dispatcher's fallback passes over to finish the screen.
        binding.btnBack.setOnClickListener { @Suppress("DEPRECATION") onBackPressed() }
        binding.btnPickDate.setOnClickListener { pickDate() }
        binding.tvDay.setOnClickListener { pickDate() }
        // In the last hour a pick is one of twelve five-minute columns; on a day it is an hour, 0
        // to 23.
        binding.hours.onPick = { slot ->
            if (lastHourFrom != null) goToSlot(slot) else goToHour(slot)
        }

        binding.btnPrevDay.setOnClickListener { openDay?.let { openDay(previousDay(it)) } }
        binding.btnNextDay.setOnClickListener { openDay?.let { nextDay(it)?.let(::openDay) } }

        // A horizontal fling on the list steps between days, like the prev/next buttons.
        val swipe = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
                // Only a day timeline can be swiped; the last hour and the list of days ignore
                // flings.
                val day = openDay ?: return false
                val dx = e2.x - (e1?.x ?: e2.x)
                // The fling must be at least twice as fast sideways as vertically, and cover 120
                // dp. A missing start event makes dx zero, so it is rejected.
                if (abs(vx) < 2 * abs(vy) || abs(dx) < 120 * resources.displayMetrics.density) return false
                // A leftward swipe goes forward a day, unless that day is still to come.
                if (dx < 0) nextDay(day)?.let(::openDay) else openDay(previousDay(day))
                return true
            }
        })
        binding.list.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            // Once a fling is recognised, returning true takes the gesture away from the rows.
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent) = swipe.onTouchEvent(e)
            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
                swipe.onTouchEvent(e)
            }
            override fun onRequestDisallowInterceptTouchEvent(disallow: Boolean) = Unit
        })

        reader = FactsReader(lifecycleScope, this) { renderSoon() }
        filterChips = FilterChips.build(
            binding.filterChips,
            PhotoFilter.values().toList(),
            filter,
            ::setFilter,
        )

        // The day extra is present only when open() was given a day. Without it the -1 default
        // keeps the list of days.
        val initialDay = intent.getLongExtra(EXTRA_DAY, -1L)
        direct = intent.getBooleanExtra(EXTRA_DIRECT, false)
        focus = intent.getStringExtra(EXTRA_FOCUS)
        when {
            intent.getBooleanExtra(EXTRA_LAST_HOUR, false) -> openLastHour()
            // Any moment of the day is brought back to its local midnight.
            initialDay > 0 -> openDay(PhotoLibrary.dayBounds(initialDay, zone).first)
            else -> {
                showDaysView()
                loadDays()
            }
        }
    }

    /** Back from a timeline returns to the list of days, unless it was opened [direct]. */
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Cancelling the running load keeps a late page from drawing into the list of days.
        if ((openDay != null || lastHourFrom != null) && !direct) {
            openDay = null
            lastHourFrom = null
            loading?.cancel(CancellationException("back to the days"))
            showDaysView()
            if (days.isEmpty()) loadDays() else {
                renderDays()
                // The viewport is empty after the view swap: probe what actually shows.
                binding.list.post { probeVisible() }
            }
        } else {
            super.onBackPressed()
        }
    }

    // --- The days list: every day between the oldest and newest ---

    private fun showDaysView() {
        lastHourFrom = null
        reader.reset()
        binding.dayNav.visibility = View.GONE
        binding.hours.visibility = View.GONE
        binding.filterBar.visibility = View.GONE
        binding.topProgress.visibility = View.INVISIBLE
        ReadStatus.hide(binding.status)
        dayPhotos = emptyList()
        binding.list.layoutManager = LinearLayoutManager(this)
        binding.list.adapter = daysAdapter
        // The old listeners are dropped so those of the timeline and the list of days never run
        // together.
        binding.list.clearOnScrollListeners()
        // Days that scroll into view are asked for.
        binding.list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                if (openDay == null) probeVisible()
            }
        })
        binding.tvSubtitle.text = if (total > 0) getString(R.string.gallery_total, total) else ""
    }

    /** Lists every day between the archive's newest and oldest photo. */
    private fun loadDays() {
        binding.progress.visibility = View.VISIBLE
        val t0 = System.currentTimeMillis()
        loading = lifecycleScope.launch {
            try {
                // The oldest end remembered for this device goes along with the ask.
                val remembered = DaySummaryCache.oldest(this@GalleryActivity, deviceId)
                // Without bounds the list is rendered as it stands; previously listed days are
                // kept.
                val bounds = PhotoLibrary.bounds(deviceId, remembered) ?: return@launch renderDays()
                DaySummaryCache.rememberOldest(this@GalleryActivity, deviceId, bounds.oldest)
                total = bounds.total
                days.clear()
                probed.clear()
                // Half a day back from a midnight always lands inside the previous
                // day, whatever a daylight-saving shift does to its length.
                var d = PhotoLibrary.dayBounds(bounds.newest, zone).first
                val first = PhotoLibrary.dayBounds(bounds.oldest, zone).first
                // Bounded, so an odd archive cannot build an endless list.
                var minted = 0
                // Days are minted newest first, down to and including the oldest photo's day.
                // MAX_DAYS (1100, about three years) caps the list however far apart the ends are.
                while (d >= first && minted < MAX_DAYS) {
                    days.add(DayBucket(d))
                    // Stepping back from midnight 00:00 lands at 12:00 the day before, and
                    // dayBounds brings it back to that day's midnight.
                    d = PhotoLibrary.dayBounds(d - DateUtils.DAY_IN_MILLIS / 2, zone).first
                    minted++
                }
                AppLog.i("Gallery", "$boxLabel: ${days.size} day(s) between archive ends, $total photo(s), listed in ${AppLog.elapsed(System.currentTimeMillis() - t0)}")
                renderDays()
                probeVisible()
            } catch (e: PhotoLibrary.Unauthorized) {
                finish()
            } catch (e: CancellationException) {
                // Cancellation is rethrown rather than logged as a failed bounds read, so a
                // superseded load ends quietly.
                throw e
            } catch (e: Exception) {
                AppLog.w("Gallery", "bounds failed: ${e.javaClass.simpleName}: ${e.message}")
                renderDays()
            } finally {
                binding.progress.visibility = View.GONE
            }
        }.apply { invokeOnCompletion { if (it == null) renderDays() } }.logIfAbandoned("Gallery", "$boxLabel days", lifecycle)
    }

    /** The rows on screen, asked of the box with a little margin around them. */
    private fun probeVisible() {
        val lm = binding.list.layoutManager as? LinearLayoutManager ?: return
        // An empty list reports -1 for both ends; the coercions keep the range non-negative, and
        // with no days hi < lo ends the probe.
        val first = lm.findFirstVisibleItemPosition().coerceAtLeast(0)
        val last = lm.findLastVisibleItemPosition().coerceAtLeast(first)
        // The probe reaches two rows above and four below what shows, so rows about to scroll in
        // are ready.
        val lo = (first - 2).coerceAtLeast(0)
        val hi = (last + 4).coerceAtMost(days.size - 1)
        if (hi < lo) return

        // A cached summary settles a row without asking the box.
        var asked = 0
        var cached = 0
        for (i in lo..hi) {
            val bucket = days.getOrNull(i) ?: continue
            // The day is marked before any ask is made, so scrolling again during a slow ask
            // cannot ask twice. The mark is never set for a day a cached summary already settles.
            if (!probed.add(bucket.start)) continue
            val hit = DaySummaryCache.day(this, deviceId, bucket.start)
            if (hit != null) {
                cached++
                bucket.count = hit.count
                bucket.cover = hit.cover
                daysAdapter.notifyItemChanged(i)
            } else {
                // At most PROBE_CONCURRENCY (2) summaries are asked of the box at once; further
                // asks wait on the semaphore.
                asked++
                lifecycleScope.launch {
                    probes.acquire()
                    try {
                        try {
                            val s = PhotoLibrary.daySummary(deviceId, bucket.start, zone)
                            bucket.count = s.count
                            bucket.cover = s.cover
                            DaySummaryCache.remember(this@GalleryActivity, deviceId, s, System.currentTimeMillis(), zone)
                            daysAdapter.notifyItemChanged(days.indexOf(bucket))
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            probed.remove(bucket.start) // retry next time it scrolls into view
                        }
                    } finally {
                        // acquire sits outside the try, so a slot is released only after it was
                        // taken, and a failed or cancelled ask always frees its slot.
                        probes.release()
                    }
                }
            }
        }
        if (cached + asked > 0)
            AppLog.d("Gallery", "$boxLabel days $lo..$hi: $cached from the cache, $asked asked")
    }

    private fun renderDays() {
        binding.tvTitle.text = boxLabel
        binding.tvSubtitle.text = if (total > 0) getString(R.string.gallery_total, total) else ""
        // A copy is submitted, because ListAdapter ignores the same list instance again and the
        // buckets list is rebuilt in place.
        daysAdapter.submitList(days.toList())
        // "Empty" shows only once the days load has finished, not while it is still listing.
        binding.tvEmpty.visibility = if (days.isEmpty() && loading?.isActive != true) View.VISIBLE else View.GONE
        binding.tvEmpty.text = getString(R.string.gallery_empty)
    }

    // --- The timeline: one day, or the last hour, recency-ordered with the hour rail ---

    /**
     * The screen a day and the last hour share: [columns] rail columns labelled
     * by [marks], and a 3-wide grid with full-width hour headers.
     */
    private fun showTimeline(columns: Int, marks: List<Pair<Int, String>>) {
        val grid = GridLayoutManager(this, 3)
        grid.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // Hour headers take all three spans, so each starts a row of its own.
            override fun getSpanSize(position: Int) = if (dayAdapter.isHeader(position)) 3 else 1
        }
        binding.list.layoutManager = grid
        binding.list.adapter = dayAdapter
        binding.list.clearOnScrollListeners()
        binding.list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
                // Once the scroll settles, the photos on screen are read first.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) prioritizeVisible()
            }
        })
        reader.reset()
        dayPhotos = emptyList()
        pagesIn = 0
        pagesTotal = 0
        pagesLoading = true
        capped = false
        binding.tvTitle.text = boxLabel
        binding.tvSubtitle.text = ""
        binding.dayNav.visibility = View.VISIBLE
        binding.filterBar.visibility = View.VISIBLE
        binding.tvEmpty.visibility = View.GONE

        binding.hours.visibility = View.VISIBLE
        // The rail starts with all columns at zero, and -1 means no current column and no
        // boundary.
        binding.hours.counts = IntArray(columns)
        binding.hours.highlight = null
        binding.hours.marks = marks
        binding.hours.loading = true
        binding.hours.current = -1
        binding.hours.unknownBefore = -1
        dayAdapter.submitList(emptyList())
        renderChips(emptyMap())
        renderStatus()
    }

    /** Opens one day's timeline, read page by page. */
    private fun openDay(dayStart: Long) {
        openDay = dayStart
        lastHourFrom = null
        showTimeline(24, HourStripView.DAY_MARKS)
        binding.btnPrevDay.visibility = View.VISIBLE
        binding.btnNextDay.visibility = View.VISIBLE
        binding.tvDay.text = dayLabel(dayStart)
        val next = nextDay(dayStart)
        binding.btnNextDay.isEnabled = next != null
        // Stepping forward is disabled and dimmed when the next day has not begun.
        binding.btnNextDay.alpha = if (next != null) 1f else 0.3f

        val act = UserAction("Gallery", "$boxLabel · day ${dayTitle(dayStart)}")
        loadTimeline(act, getString(R.string.gallery_empty_day)) { cursor ->
            PhotoLibrary.day(deviceId, dayStart, zone, cursor)
        }
    }

    /** Opens the last hour, in twelve five-minute columns. */
    private fun openLastHour() {
        val now = System.currentTimeMillis()
        val from = now - DateUtils.HOUR_IN_MILLIS
        openDay = null
        lastHourFrom = from
        // Marks go on every third slot: 0, 3, 6 and 9, i.e. every fifteen minutes. SLOTS × SLOT_MS
        // is exactly the hour window.
        showTimeline(SLOTS, (0 until SLOTS step 3).map { it to slotLabel(it) })
        binding.btnPrevDay.visibility = View.INVISIBLE
        binding.btnNextDay.visibility = View.INVISIBLE
        binding.tvDay.text = getString(R.string.gallery_last_hour, clock(from), clock(now))
        val act = UserAction("Gallery", "$boxLabel · last hour")
        loadTimeline(act, getString(R.string.gallery_empty_last_hour)) { cursor ->
            PhotoLibrary.since(deviceId, from, zone, cursor)
        }
    }

    /** Cancels the load under way and starts reading [fetch]'s pages under a new [generation]. */
    private fun loadTimeline(
        act: UserAction,
        emptyLabel: String,
        fetch: suspend (Int) -> PhotoLibrary.Page,
    ) {
        loading?.cancel(CancellationException("another timeline opened"))
        // A load started earlier keeps its old number, which tells it a newer timeline has
        // replaced it.
        val gen = ++generation
        loading = act.follow(lifecycleScope.launch {
            loadPages(fetch, gen, this@GalleryActivity, act, emptyLabel)
        }, lifecycle)
    }

    private fun setFilter(next: PhotoFilter) {
        if (next == filter) return
        AppLog.i("Gallery", "$boxLabel · filter ${next.label}")
        filter = next
        // A new filter clears the rail's current column and goes back to the top of the list.
        binding.hours.current = -1
        renderTimeline()
        binding.list.scrollToPosition(0)
    }

    /** Facts arrive one photo at a time; batch them so a burst redraws once. */
    private fun renderSoon() {
        if (renderQueued) return
        renderQueued = true
        // The first fact of a burst schedules one render 250 ms later; the rest fall into it.
        binding.root.postDelayed({ renderQueued = false; renderTimeline() }, 250)
    }

    internal fun renderTimeline() {
        // Facts that arrive after going back to the days list draw nothing.
        if (openDay == null && lastHourFrom == null) return
        val known = dayPhotos.associate { it.hash to PhotoFacts.known(this, it) }
        // keeps() may answer null for a photo whose facts are not read yet; only a firm true keeps
        // it in the filtered list.
        val photos = if (filter == PhotoFilter.ALL) dayPhotos
        else dayPhotos.filter { filter.keeps(known[it.hash]) == true }

        dayAdapter.submitList(timeline(photos)) { scrollToFocus() }

        // The rail counts every photo; under a filter, the kept ones are drawn as a highlight over
        // them.
        binding.hours.counts = columnCounts(dayPhotos)
        binding.hours.highlight = if (filter == PhotoFilter.ALL) null else columnCounts(photos)
        binding.hours.loading = pagesLoading
        // Only a capped day marks a boundary: the earliest hour holding a photo. A day with no
        // photos gives -1, and so does the last hour, which is never marked.
        binding.hours.unknownBefore =
            if (capped && lastHourFrom == null) columnCounts(dayPhotos).indexOfFirst { it > 0 } else -1

        // Reading pages wins over the cap notice, and both win over the filter count.
        binding.tvSubtitle.text = when {
            pagesLoading -> getString(R.string.gallery_day_loading_more, pagesIn, pagesTotal)
            capped -> getString(R.string.gallery_day_capped, pagesIn, pagesTotal)
            filter != PhotoFilter.ALL -> getString(R.string.gallery_filtered_count, filter.label, photos.size, dayPhotos.size)
            else -> getString(R.string.gallery_day_count, dayPhotos.size)
        }

        // With no photos at all, the empty label is left as it stands. Otherwise "nothing matched"
        // waits while unread photos might still match.
        if (dayPhotos.isNotEmpty()) {
            // A filter that cannot judge unread photos shows no "nothing matched"
            // while they are still being read.
            val stillSorting = filter.keeps(null) == null &&
                dayPhotos.any { known[it.hash] == null } && (reader.busy || pagesLoading)
            binding.tvEmpty.visibility = if (photos.isEmpty() && !stillSorting) View.VISIBLE else View.GONE
            binding.tvEmpty.text = getString(R.string.gallery_filter_empty, filter.label)
        }
        renderChips(known)
        renderStatus()
    }

    /** Each filter's count, and whether it is still waiting for facts. */
    private fun renderChips(known: Map<String, PhotoFacts.Facts?>) {
        val reading = reader.busy || pagesLoading
        for ((f, view) in filterChips) {
            val n = if (f == PhotoFilter.ALL) dayPhotos.size else dayPhotos.count { f.keeps(known[it.hash]) == true }
            // A chip waits while pages or facts are still read and some photo has no facts yet.
            // The ALL chip never waits.
            FilterChips.label(view, f, n, reading && f != PhotoFilter.ALL && dayPhotos.any { known[it.hash] == null })
        }
    }

    /** Which reads are outstanding: pages first, then facts. */
    internal fun renderStatus() {
        binding.topProgress.visibility = if (pagesLoading) View.VISIBLE else View.INVISIBLE
        if (pagesLoading) {
            // Before the first page, the total is unknown (zero) and a starting label shows.
            val label = if (pagesTotal > 0) getString(R.string.read_status_pages, pagesIn, pagesTotal)
                else getString(R.string.read_status_pages_start)
            ReadStatus.show(binding.status, label, pagesIn, pagesTotal)
        } else if (reader.busy) {
            // Progress counts failed reads as done, out of all queued.
            val label = getString(R.string.read_status_verdicts, reader.read + reader.failed, reader.queued)
            ReadStatus.show(binding.status, label, reader.read + reader.failed, reader.queued)
        } else {
            ReadStatus.hide(binding.status)
        }
    }

    /** Moves the photos on screen to the front of the facts queue. */
    private fun prioritizeVisible() {
        val grid = binding.list.layoutManager as? GridLayoutManager ?: return
        val first = grid.findFirstVisibleItemPosition()
        if (first < 0) return
        val last = grid.findLastVisibleItemPosition().coerceAtLeast(first)
        val visible = (first..last).mapNotNull { (dayAdapter.currentList.getOrNull(it) as? DayRow.Shot)?.photo }
        reader.prioritize(visible)
    }

    // --- hour rail ---

    /** The shape of whatever the position bar addresses: 24 hours a day, 12 five-minute slots a window. */
    private fun columnCounts(photos: List<FleetPhoto>): IntArray =
        lastHourFrom?.let { slotCounts(photos, it) } ?: hourCounts(photos)

    /** The 5-minute column of a moment; every photo lands in one, clamped so a clock at the window edge cannot index off it. */
    private fun slotOf(takenAt: Long, from: Long) = ((takenAt - from) / SLOT_MS).toInt().coerceIn(0, SLOTS - 1)

    /**
     * Every photo adds one to its column. For example, a photo taken 17 minutes after from lands
     * in 17 / 5 = column 3, labelled from + 15 minutes. Times before from or after the hour are
     * clamped into the first or last column.
     */
    private fun slotCounts(photos: List<FleetPhoto>, from: Long): IntArray =
        IntArray(SLOTS).also { for (p in photos) it[slotOf(p.takenAt, from)]++ }

    private fun slotLabel(slot: Int) = clock((lastHourFrom ?: 0L) + slot * SLOT_MS)

    private fun clock(epochMs: Long) = java.text.SimpleDateFormat("HH:mm", Locale.ENGLISH)
        .apply { timeZone = zone }.format(java.util.Date(epochMs))

    private fun goToSlot(slot: Int) {
        val hour = slotLabel(slot)
        // The slot label must equal the header text timeline() writes for that slot. A slot
        // without photos has no header, and the pick is ignored.
        val at = dayAdapter.currentList.indexOfFirst { it is DayRow.Hour && it.label == hour }
        if (at < 0) return
        (binding.list.layoutManager as? GridLayoutManager)?.scrollToPositionWithOffset(at, 0)
        binding.hours.current = slot
    }

    /** Scrolls the hour of the [focus] photo to the top, once it is among the rows. */
    private fun scrollToFocus() {
        val id = focus ?: return
        val at = dayAdapter.currentList.indexOfFirst { it is DayRow.Shot && it.photo.hash == id }
        if (at < 0) return // not among the rows (yet)
        focus = null // a later render of the timeline must not move the list back
        // The nearest header at or above the photo is scrolled to the top; the photo itself is
        // used if none is found.
        val header = (at downTo 0).firstOrNull { dayAdapter.isHeader(it) }
        (binding.list.layoutManager as? GridLayoutManager)?.scrollToPositionWithOffset(header ?: at, 0)
    }

    private fun hourCounts(photos: List<FleetPhoto>): IntArray {
        val counts = IntArray(24)
        val cal = java.util.Calendar.getInstance(zone)
        for (p in photos) {
            cal.timeInMillis = p.takenAt
            counts[cal.get(java.util.Calendar.HOUR_OF_DAY)]++
        }
        return counts
    }

    private fun goToHour(hour: Int) {
        // This must match the "HH:00" headers built in timeline().
        val wanted = String.format(Locale.ENGLISH, "%02d:00", hour)
        val at = dayAdapter.currentList.indexOfFirst { it is DayRow.Hour && it.label == wanted }
        if (at < 0) return
        (binding.list.layoutManager as? GridLayoutManager)?.scrollToPositionWithOffset(at, 0)
        binding.hours.current = hour
    }

    private fun timeline(photos: List<FleetPhoto>): List<DayRow> {
        val hourFormat = java.text.SimpleDateFormat("HH:00", Locale.ENGLISH).apply { timeZone = zone }
        val from = lastHourFrom
        val rows = mutableListOf<DayRow>()
        var currentHour = ""
        // Photos are newest first, so each header appears once, and a new one starts whenever the
        // column label changes.
        for (p in photos.sortedByDescending { it.takenAt }) {
            // The row names the column, so the rail and the list cannot disagree about which one a photo sits in.
            val hour = if (from != null) slotLabel(slotOf(p.takenAt, from))
                else hourFormat.format(java.util.Date(p.takenAt))
            if (hour != currentHour) {
                rows.add(DayRow.Hour(hour))
                currentHour = hour
            }
            val tf = java.text.SimpleDateFormat("HH:mm", Locale.ENGLISH).apply { timeZone = zone }
            // The box's cached verdict, if it has one.
            val verdict = BoxVerdicts.cached(this, p.hash)?.verdict
            rows.add(DayRow.Shot(p, tf.format(java.util.Date(p.takenAt)), verdict))
        }
        return rows
    }

    private fun pickDate() {
        val cal = Calendar.getInstance(zone).apply { timeInMillis = openDay ?: System.currentTimeMillis() }
        // The chosen date is built at noon, clear of any midnight a daylight-saving shift moves,
        // then brought back to its start.
        val picker = DatePickerDialog(this, { _, y, m, d ->
            val chosen = Calendar.getInstance(zone).apply {
                set(y, m, d, 12, 0, 0); set(Calendar.MILLISECOND, 0)
            }
            openDay(PhotoLibrary.dayBounds(chosen.timeInMillis, zone).first)
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
        // Dates after today cannot be picked.
        picker.datePicker.maxDate = System.currentTimeMillis()
        picker.show()
    }

    /** Stepping from a midnight can land an hour off across a transition. */
    private fun previousDay(dayStart: Long) = PhotoLibrary.dayBounds(dayStart - 12 * DateUtils.HOUR_IN_MILLIS, zone).first

    private fun nextDay(dayStart: Long): Long? {
        // The next day is found by going twelve hours past the end of this one and taking that
        // day's start, so a 23- or 25-hour day cannot skip or repeat a date. It is null once that
        // start lies in the future, which disables stepping forward from today.
        val next = PhotoLibrary.dayBounds(PhotoLibrary.dayBounds(dayStart, zone).second + 12 * DateUtils.HOUR_IN_MILLIS, zone).first
        return if (next > System.currentTimeMillis()) null else next
    }

    private fun dayLabel(dayStart: Long): String {
        val todayStart = PhotoLibrary.dayBounds(System.currentTimeMillis(), zone).first
        val fmt = java.text.SimpleDateFormat("EEE d MMM yyyy", Locale.ENGLISH).apply { timeZone = zone }
        val date = fmt.format(java.util.Date(dayStart))
        // Exact comparison works because every day start comes from dayBounds.
        return when (dayStart) {
            todayStart -> "Today · $date"
            previousDay(todayStart) -> "Yesterday · $date"
            else -> date
        }
    }

    private fun dayTitle(dayStart: Long): String {
        val fmt = java.text.SimpleDateFormat("EEEE d MMMM yyyy", Locale.ENGLISH).apply { timeZone = zone }
        return fmt.format(java.util.Date(dayStart)).replaceFirstChar { it.uppercase() }
    }
}

/**
 * Reads [fetch]'s pages (1-based cursor) into [GalleryActivity.dayPhotos], redrawing the timeline
 * as each page comes in, up to [GalleryActivity.MAX_DAY_PAGES]; a read stopped by that cap leaves
 * [GalleryActivity.capped] set. Each page's photos are queued for their facts. A load whose [gen]
 * is no longer the [GalleryActivity.generation] drops what it read and leaves the screen alone.
 * When nothing came in, [emptyLabel] shows.
 */
private suspend fun loadPages(
    fetch: suspend (Int) -> PhotoLibrary.Page,
    gen: Int,
    activity: GalleryActivity,
    act: UserAction,
    emptyLabel: String,
) {
    val read = LinkedHashMap<String, FleetPhoto>()
    var failure: Exception? = null
    try {
        var cursor = 1
        while (true) {
            val page = fetch(cursor)
            if (activity.generation != gen) return
            // Keyed by hash, so a photo that slid onto the next page while reading counts once.
            page.photos.forEach { read[it.hash] = it }
            activity.pagesIn = cursor
            // The backend's total tells how many pages the whole read takes.
            val pages = (page.total + PhotoLibrary.PAGE_SIZE - 1) / PhotoLibrary.PAGE_SIZE
            activity.pagesTotal = maxOf(cursor, pages)
            activity.dayPhotos = read.values.toList()
            activity.reader.enqueue(page.photos)
            if (!page.hasMore) break
            if (cursor >= GalleryActivity.MAX_DAY_PAGES) {
                activity.capped = true
                break
            }
            activity.renderTimeline()
            cursor++
        }
        act.done("${read.size} photo(s) in ${activity.pagesIn} page(s)")
    } catch (e: PhotoLibrary.Unauthorized) {
        act.failed(e)
        activity.finish()
        return
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        act.failed(e)
        failure = e
    } finally {
        // A newer load owns the rail and the status from here on.
        if (activity.generation == gen) activity.pagesLoading = false
    }
    if (activity.generation != gen) return
    activity.renderTimeline()
    if (activity.dayPhotos.isEmpty()) {
        activity.binding.tvEmpty.text = failure?.let { activity.getString(R.string.gallery_error, it.message) } ?: emptyLabel
        activity.binding.tvEmpty.visibility = View.VISIBLE
    }
}
