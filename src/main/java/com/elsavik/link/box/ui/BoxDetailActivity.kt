package com.elsavik.link.box.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.elsavik.link.R
import com.elsavik.link.box.BoxFirmware
import com.elsavik.link.box.BoxSheetModel
import com.elsavik.link.boxlink.BoxSession
import com.elsavik.link.boxlink.ui.BoxConnectActivity
import com.elsavik.link.boxlink.ui.FramingActivity
import com.elsavik.link.config.CommandChannel
import com.elsavik.link.databinding.ActivityBoxDetailBinding
import com.elsavik.link.fleet.ui.GalleryActivity
import com.elsavik.link.stats.BoxIdentity
import com.elsavik.link.stats.StatsInsights
import com.elsavik.link.ui.SecureActivity
import com.elsavik.link.util.ScreenTrace
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One box: its title and identity, the refresh and firmware banner, and either the hub
 * ("window", page -1) that leads to the box's pages, or one of them — Health (0),
 * Settings (1) and Command (2), which share this activity's [BoxSheetModel].
 */
class BoxDetailActivity : SecureActivity(), ScreenTrace.Described {

    lateinit var binding: ActivityBoxDetailBinding

    val model: BoxSheetModel by viewModels()

    /** The box this screen shows. */
    val boxId: Int get() = intent.getIntExtra(EXTRA_BOX, 0)

    /** Model and firmware, for the subtitle and the firmware offer. */
    var identity: BoxIdentity? = null

    /** The site (or project) line of the subtitle. */
    var site: String? = null

    /** The page shown: [PAGE_WINDOW] for the hub, else a tab. */
    var page: Int = PAGE_WINDOW

    /** The banner's two parts; each is null while its state is idle. */
    private var refreshText: String? = null
    private var firmwareText: String? = null
    private var refreshBusy = false
    private var firmwareBusy = false

    override val screenDescription: String get() = "T-$boxId"

    /** Back from a page returns to the hub; back from the hub leaves. */
    private val backToWindow = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() = showPage(PAGE_WINDOW)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBoxDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        onBackPressedDispatcher.addCallback(this, backToWindow)

        binding.tvTitle.text = "T-$boxId"
        binding.btnBack.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        binding.btnRefreshDismiss.setOnClickListener {
            // Each is a no-op while its round is still running.
            model.dismissRefresh()
            model.dismissFirmware()
        }
        binding.btnPhotos.setOnClickListener {
            GalleryActivity.open(this, boxId, "T-$boxId", model.state.value.latest?.let { StatsInsights.zone(it).id })
        }
        binding.btnLive.setOnClickListener {
            // Live view rides the direct link, and only when it is this box's.
            val here = BoxSession.isConnected && BoxSession.boxName == "T-$boxId"
            startActivity(Intent(this, if (here) FramingActivity::class.java else BoxConnectActivity::class.java))
        }
        binding.btnRemote.setOnClickListener { startActivity(Intent(this, BoxConnectActivity::class.java)) }

        model.load(this, boxId)
        // After load, which names the box the pending update is looked up for.
        model.resumeUpdate(this)
        lifecycleScope.launch {
            BoxFirmware.refresh()
            renderSubtitle()
        }
        lifecycleScope.launch {
            // collect suspends until the flow ends, so each collector needs its own coroutine.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { collectState() }
                launch { collectFirmware() }
            }
        }
        showPage(savedInstanceState?.getInt(EXTRA_PAGE) ?: intent.getIntExtra(EXTRA_PAGE, PAGE_WINDOW))
    }

    override fun onResume() {
        super.onResume()
        // Back from the connect screen the direct link may be open (or gone): read the box
        // itself, and show the link in the hub.
        model.loadLocal()
        if (page == PAGE_WINDOW) renderWindow()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(EXTRA_PAGE, page)
    }

    private suspend fun collectState() {
        model.state.collect { value ->
            val box = value.box
            // Null parts are dropped, so a lone part shows without the separator.
            binding.tvTitle.text =
                listOfNotNull(value.tNumber, box?.projectLabel).joinToString(" · ")
            // Identity comes from latest plus dailies; the box identity applies only when latest is
            // null.
            identity =
                value.latest?.let { listOf(it) + value.dailies }?.let { BoxIdentity.of(it) }
                    ?: box?.identity
            // siteName wins over projectName; site stays null when both are missing.
            site = (box?.siteName ?: box?.projectName)?.let {
                getString(R.string.card_site, it)
            }
            renderSubtitle()
            renderRefresh(value.refresh)
            // The window is re-rendered only while page is -1.
            if (page == PAGE_WINDOW) renderWindow()
        }
    }

    private suspend fun collectFirmware() {
        // Each emitted update goes straight to the screen; nothing is buffered or filtered.
        model.firmware.collect { renderFirmware(it) }
    }

    /** Shows the hub or one page; a page's fragment is made once and kept. */
    fun showPage(page: Int) {
        this.page = page
        backToWindow.isEnabled = page != PAGE_WINDOW
        binding.hubHost.isVisible = page == PAGE_WINDOW
        binding.tabHost.isVisible = page != PAGE_WINDOW
        if (page == PAGE_WINDOW) {
            renderWindow()
            ScreenTrace.tab(this, "window")
            return
        }
        val tag = "page$page"
        val fragment = supportFragmentManager.findFragmentByTag(tag) ?: when (page) {
            PAGE_HEALTH -> BoxHealthFragment()
            PAGE_SETTINGS -> BoxSettingsFragment()
            else -> BoxCommandFragment()
        }
        supportFragmentManager.beginTransaction().replace(R.id.tabHost, fragment, tag).commit()
        ScreenTrace.tab(this, tag)
    }

    /** Site and identity, the versions an update is offered for painted in; a tap offers it. */
    fun renderSubtitle() {
        val offers = BoxFirmware.offers(identity)
        val label = listOfNotNull(site, identity?.label).joinToString(" · ")
        binding.tvSubtitle.text = BoxFirmware.styled(label, offers, ContextCompat.getColor(this, R.color.state_warning))
        binding.tvSubtitle.setOnClickListener(if (offers.isEmpty()) null else View.OnClickListener { offerFirmware(offers) })
    }

    /** Asks before sending the first offer's update command; the next offer follows once it is done. */
    private fun offerFirmware(offers: List<BoxFirmware.Offer>) {
        val offer = offers.first()
        val lines = offers.map {
            getString(if (it.part == BoxFirmware.Part.CORE5) R.string.firmware_offer_core else R.string.firmware_offer_pwbe,
                it.installed, it.target)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.firmware_offer_title)
            .setMessage((lines + getString(R.string.firmware_offer_channel, model.channelLabel(this))).joinToString("\n\n"))
            .setPositiveButton(getString(R.string.firmware_update_part, offerLabel(offer))) { _, _ -> model.startUpdate(this, offer) }
            .setNegativeButton(R.string.firmware_later, null)
            .show()
    }

    fun renderRefresh(refresh: BoxSheetModel.Refresh) {
        refreshBusy = refresh.inProgress
        refreshText = when (refresh) {
            BoxSheetModel.Refresh.Idle -> null
            is BoxSheetModel.Refresh.Throttled -> getString(R.string.refresh_throttled, refresh.sinceS, refresh.retryInS)
            BoxSheetModel.Refresh.NoChannel -> getString(R.string.refresh_no_channel)
            is BoxSheetModel.Refresh.Sending ->
                getString(R.string.refresh_sending, refreshCommands(refresh.commands), channelName(refresh.channel))
            is BoxSheetModel.Refresh.Waiting -> getString(R.string.refresh_waiting,
                refreshCommands(refresh.commands), refresh.elapsedMs / 1000, channelName(refresh.channel))
            is BoxSheetModel.Refresh.Arrived -> getString(R.string.refresh_arrived, refresh.statsType, refresh.seconds)
            is BoxSheetModel.Refresh.Timeout -> getString(
                if (refresh.channel == CommandChannel.Channel.DIRECT) R.string.refresh_timeout_direct
                else R.string.refresh_timeout_sms, refresh.seconds)
            is BoxSheetModel.Refresh.Failed -> getString(R.string.refresh_failed, refresh.reason)
        }
        renderBanner()
    }

    fun renderFirmware(update: BoxSheetModel.FirmwareUpdate) {
        firmwareBusy = update is BoxSheetModel.FirmwareUpdate.Sending || update is BoxSheetModel.FirmwareUpdate.Waiting
        firmwareText = when (update) {
            BoxSheetModel.FirmwareUpdate.Idle -> null
            is BoxSheetModel.FirmwareUpdate.Sending -> getString(R.string.firmware_sending, offerLabel(update.offer))
            is BoxSheetModel.FirmwareUpdate.Waiting -> getString(R.string.firmware_waiting,
                update.part.label, update.target, update.elapsedMs / 60_000,
                getString(if (update.queued) R.string.refresh_channel_sms else R.string.refresh_channel_direct))
            is BoxSheetModel.FirmwareUpdate.Done -> getString(R.string.firmware_done, update.part.label, update.version, update.seconds)
            is BoxSheetModel.FirmwareUpdate.NotYet -> getString(R.string.firmware_not_yet, update.part.label, update.target, update.version ?: "—")
            is BoxSheetModel.FirmwareUpdate.Failed -> getString(R.string.firmware_failed, update.part.label, update.reason)
        }
        renderBanner()
    }

    /** One banner for both: the refresh round above the firmware update. */
    private fun renderBanner() {
        val text = listOfNotNull(refreshText, firmwareText)
        binding.refreshBanner.isVisible = text.isNotEmpty()
        binding.tvRefresh.text = text.joinToString("\n")
        binding.refreshSpinner.isVisible = refreshBusy || firmwareBusy
        // Only a finished round can be dismissed.
        binding.btnRefreshDismiss.isVisible = !refreshBusy && !firmwareBusy
    }

    private fun channelName(channel: CommandChannel.Channel): String = getString(
        if (channel == CommandChannel.Channel.DIRECT) R.string.refresh_channel_direct else R.string.refresh_channel_sms,
    )

    /** The hub: today's photos, the detection state, the pages, and the direct link when one is open. */
    fun renderWindow() {
        val s = model.state.value
        val hub = binding.hub
        hub.removeAllViews()
        hub.addView(line(getString(R.string.box_window_today, s.photosToday?.toString() ?: "—"), R.style.SectionTitle))
        if (s.mission.detectsMotion) {
            val state = s.instant?.report?.motion?.state
            hub.addView(line(getString(when (state) {
                null -> R.string.box_window_unknown
                "ARMED", "TRIGGERED", "COOLDOWN" -> R.string.box_window_armed
                else -> R.string.box_window_stood_down
            }), R.style.SectionSub))
        }
        hub.addView(row(R.string.box_window_health, R.string.box_window_health_sub) { showPage(PAGE_HEALTH) })
        hub.addView(row(R.string.box_window_mission, R.string.box_window_mission_sub) { showPage(PAGE_SETTINGS) })
        hub.addView(row(R.string.box_window_command, R.string.box_window_command_sub) { showPage(PAGE_COMMAND) })
        hub.addView(row(R.string.box_window_photos, R.string.box_window_photos_sub) { binding.btnPhotos.performClick() })
        if (BoxSession.isConnected) {
            if (BoxSession.boxName == "T-$boxId") {
                hub.addView(line(getString(R.string.box_remote_paired, BoxSession.boxName), R.style.SectionSub))
                hub.addView(row(R.string.box_remote_close, R.string.box_remote_close_sub) {
                    lifecycleScope.launch { unpairAndRender() }
                })
            } else {
                hub.addView(line(getString(R.string.box_remote_elsewhere, BoxSession.boxName), R.style.SectionSub))
            }
        }
    }

    private suspend fun unpairAndRender() {
        // The disconnect runs on the IO dispatcher; renderWindow runs afterwards, back on the caller's
        // context.
        withContext(Dispatchers.IO) { BoxSession.disconnect() }
        renderWindow()
    }

    private fun line(text: String, style: Int): TextView = TextView(this, null, 0, style).apply {
        this.text = text
        setPadding(0, dp(4), 0, dp(4))
    }

    /** A tappable hub section: title over its explanation. */
    private fun row(title: Int, sub: Int, onTap: () -> Unit): View =
        LinearLayout(this, null, 0, R.style.HubSection).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context, null, 0, R.style.HubSectionTitle).apply { setText(title) })
            addView(TextView(context, null, 0, R.style.HubSectionSub).apply { setText(sub) })
            setOnClickListener { onTap() }
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) }
        }

    /**
     * For example, label "Modem", installed 1.2 and target 1.3 give "Modem 1.2→1.3".
     */
    private fun offerLabel(offer: BoxFirmware.Offer): CharSequence = "${offer.part.label} ${offer.installed}→${offer.target}"

    /**
     * ["a", "b"] gives “a” + “b”; an empty list gives an empty string.
     */
    private fun refreshCommands(labels: List<String>): String = labels.joinToString(" + ", transform = ::quoted)

    /**
     * The term is not escaped; "abc" becomes “abc”, and any quotes inside it are kept.
     */
    private fun quoted(term: String): CharSequence = "“$term”"

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    companion object {
        private const val EXTRA_BOX = "box"
        private const val EXTRA_PAGE = "page"

        const val PAGE_WINDOW = -1
        const val PAGE_HEALTH = 0
        const val PAGE_SETTINGS = 1
        const val PAGE_COMMAND = 2

        /** Opens box [deviceId] on [page]: the hub by default, or one of its pages. */
        fun open(ctx: Context, deviceId: Int, page: Int = PAGE_WINDOW) {
            ctx.startActivity(Intent(ctx, BoxDetailActivity::class.java)
                .putExtra(EXTRA_BOX, deviceId).putExtra(EXTRA_PAGE, page))
        }
    }
}
