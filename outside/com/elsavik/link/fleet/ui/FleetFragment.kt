/*
 * Shows the followed boxes as a swipe-refreshable list, redrawing it from each FleetStore snapshot
 * passed to render and sending card actions to the detail, control, gallery, unfollow and alert
 * screens. While the fragment is resumed and has scan permission, a BLE scan records each named
 * box it sees with its latest RSSI in nearby. The first sighting of a name starts a pulsing tint
 * on the control button, which then offers the nearby boxes sorted by signal strength. onPause and
 * onDestroyView stop the scan and the pulse, and onPause also empties nearby, so each resume
 * starts with a fresh list.
 */
package com.elsavik.link.fleet.ui

import android.Manifest
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.elsavik.link.R
import com.elsavik.link.box.ui.BoxDetailActivity
import com.elsavik.link.boxlink.BleLinkClient
import com.elsavik.link.config.ui.BoxControlActivity
import com.elsavik.link.databinding.FragmentFleetBinding
import com.elsavik.link.fleet.Ago
import com.elsavik.link.fleet.FleetBox
import com.elsavik.link.fleet.FleetStore
import com.elsavik.link.fleet.FollowedBoxes
import com.elsavik.link.fleet.Labels
import com.elsavik.link.stats.BoxHealth
import com.elsavik.link.stats.ServiceLevel
import com.elsavik.link.util.AppLog

/** Flotte — les boîtes suivies, avec leurs infos live. */
class FleetFragment : FleetTab() {

    private var _binding: FragmentFleetBinding? = null
    /**
     * Throws once onDestroyView has cleared _binding, so the scan callback and the pulse helpers
     * check _binding directly instead.
     */
    private val binding get() = checkNotNull(_binding)
    private lateinit var adapter: FleetAdapter

    // Pastille « boîte à portée » (scan BLE) + animation de pulsation
    private var ble: BleLinkClient? = null
    /**
     * put returns null only for a name not yet stored, and that case is what triggers the log line
     * and the pulse.
     */
    private val nearby = LinkedHashMap<String, Int>()   // nom de boîte → dernier RSSI observé
    private var pulse: ObjectAnimator? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentFleetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        adapter = FleetAdapter(
            onOpen = { BoxDetailActivity.open(requireContext(), it.id, 1) },
            onSettings = { BoxDetailActivity.open(requireContext(), it.id) },
            onControl = { BoxControlActivity.open(requireContext(), it.id) },
            onPhotos = {
                GalleryActivity.open(requireContext(), it.id, it.tNumber,
                    lastPhotoAt = it.lastPhoto?.takenAt ?: System.currentTimeMillis())
            },
            onUnfollow = { confirmUnfollow(it) },
            onAlerts = { showFindings(it) },
        )
        binding.list.layoutManager = LinearLayoutManager(requireContext())
        binding.list.adapter = adapter

        binding.swipe.setOnRefreshListener { AppLog.i("Fleet", "pull to refresh"); refresh("pulled") }
        binding.btnAdd.setOnClickListener { openAddBox() }
        binding.btnControl.setOnClickListener { openControl() }
        super.onViewCreated(view, savedInstanceState)
    }

    override fun render(snapshot: FleetStore.Snapshot) {
        binding.swipe.isRefreshing = snapshot.refreshing
        val followed = FollowedBoxes.all(requireContext())
        adapter.submitList(snapshot.sorted)

        // Les boîtes suivies que le cloud ne voit pas encore : indiquées sur une seule
        // ligne de statut.
        val unseen = followed.filter { f -> snapshot.boxes.none { it.id == f.id } }
        // The status line is hidden on every render, so it stays visible only if a branch below
        // shows it again. An error message takes priority over the missing-boxes list.
        binding.tvStatus.visibility = View.GONE
        when {
            snapshot.error != null -> status(getString(R.string.fleet_error, snapshot.error))
            // This waits for at least one fetch and skips the case where every followed box is
            // unseen. With 3 followed and 1 unseen the line shows; with 3 followed and 3 unseen it
            // does not.
            snapshot.fetchedAt > 0 && unseen.isNotEmpty() && followed.size != unseen.size ->
                status(getString(R.string.fleet_missing, unseen.joinToString { it.tNumber }))
        }

        // The empty state depends on the followed list rather than the snapshot, so a box the
        // cloud has not returned yet still hides it.
        showEmpty(
            binding.empty, followed.isEmpty(),
            R.string.home_empty_title, R.string.home_empty_hint,
            R.drawable.ic_photo_camera,
        ) { openAddBox() }
    }

    private fun status(text: String) {
        binding.tvStatus.text = text
        binding.tvStatus.visibility = View.VISIBLE
    }

    /** Détail des alertes d'une boîte : le récap niveau de service, puis tous les
     *  constats locaux (avec leur sévérité). */
    private fun showFindings(box: FleetBox) {
        val ctx = requireContext()
        val health = box.health
        val service = box.service
        // head is null when the box has no service level, and listOfNotNull then drops it from the
        // message.
        val head = service?.let {
            "${ServiceLevel.missionLabel(it.mission)} · ${ServiceLevel.levelLabel(it.level)}\n" +
                it.reasons.joinToString("\n") { r -> "• $r" }
        }
        val findings = (health?.findings ?: emptyList()).map { f ->
            val glyph = when (f.severity) {
                BoxHealth.Severity.CRITICAL -> "‼ "
                BoxHealth.Severity.WARNING -> "! "
                else -> "· "
            }
            // A finding's optional detail goes on its own indented line under the label.
            glyph + Labels.finding(ctx, f) + (f.detail?.let { "\n    $it" } ?: "")
        }
        // The sections are joined by blank lines: the service recap, then the findings or the
        // "none" text, then the telemetry age, which appears only when health exists.
        val lines = listOfNotNull(
            head,
            if (findings.isEmpty()) getString(R.string.card_alerts_none) else findings.joinToString("\n\n"),
            health?.let { getString(R.string.card_telemetry_age, Ago.fr(ctx, it.observedAt)) },
        ).joinToString("\n\n")
        AlertDialog.Builder(ctx)
            .setTitle(getString(R.string.card_alerts_title, box.tNumber))
            .setMessage(lines)
            .setPositiveButton(R.string.card_settings) { _, _ ->
                BoxDetailActivity.open(ctx, box.id)
            }
            .setNegativeButton(R.string.ok, null)
            .show()
    }

    /** Demande confirmation avant de ne plus suivre une boîte. */
    private fun confirmUnfollow(box: FleetBox) {
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.fleet_unfollow_title, box.tNumber))
            .setMessage(R.string.fleet_unfollow_message)
            .setPositiveButton(R.string.fleet_unfollow) { _, _ ->
                FollowedBoxes.unfollow(requireContext(), box.id)
                // Both the persisted follow and the store's entry for this id are dropped.
                FleetStore.forget(box.id)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    // ---- Boîte à portée (scan BLE) ----

    override fun onResume() { super.onResume(); startProximityScan() }

    override fun onPause() {
        super.onPause()
        // Emptying nearby means a box still in range is logged again and restarts the pulse after
        // the next resume.
        ble?.stopScan(); ble = null; stopPulse(); nearby.clear()
    }

    @SuppressLint("MissingPermission")
    private fun startProximityScan() {
        // Without permission no scan runs, ble stays null and the button keeps its plain look.
        if (!hasBlePermission()) return
        val client = BleLinkClient(requireContext())
        val started = client.startScan { box ->
            val name = box.name.takeIf { it.isNotBlank() } ?: return@startScan
            if (nearby.put(name, box.rssi) == null) {
                // Logguée une seule fois par boîte (pas une par scan).
                AppLog.i("Fleet", "box in range: $name (${box.rssi} dBm)")
                // The callback can arrive after the view is gone, so the pulse starts only while a
                // binding exists.
                if (_binding != null) startPulse()
            }
        }
        // ble is kept only if startScan reported success, so later stopScan calls only reach a
        // client that started.
        ble = if (started) client else null
    }

    private fun startPulse() {
        val b = _binding ?: return
        b.btnControl.setColorFilter(ContextCompat.getColor(requireContext(), R.color.accent))
        // The tint is reapplied on each new box, but a running animator is not restarted.
        if (pulse?.isRunning == true) return
        // Alpha fades from 1 to 0.35 in 900 ms and back again, forever, so one full cycle takes
        // 1.8 s.
        pulse = ObjectAnimator.ofFloat(b.btnControl, View.ALPHA, 1f, 0.35f).apply {
            duration = 900L
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.REVERSE
            start()
        }
    }

    private fun stopPulse() {
        pulse?.cancel(); pulse = null
        // cancel leaves alpha wherever the animation stopped, so the alpha and tint are reset by
        // hand.
        _binding?.btnControl?.let { it.alpha = 1f; it.clearColorFilter() }
    }

    /** Tap sur la pastille : sans boîte à portée, ouvre l'écran de contrôle sans boîte
     *  choisie ; sinon propose les boîtes à portée. */
    private fun openControl() {
        if (nearby.isEmpty()) { BoxControlActivity.open(requireContext()); return }
        // Les boîtes à portée, de la plus proche à la plus lointaine, + une ligne
        // « autre boîte… ».
        val sorted = nearby.entries.sortedByDescending { it.value }
        val items = (sorted.map { getString(R.string.fleet_nearby_item, it.key, it.value) } +
            getString(R.string.fleet_nearby_other)).toTypedArray()
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.fleet_nearby_title)
            .setItems(items) { _, which ->
                if (which < sorted.size) {
                    BoxControlActivity.open(requireContext(),
                        sorted[which].key.removePrefix("T-").toIntOrNull())
                } else {
                    BoxControlActivity.open(requireContext())
                }
            }
            .show()
    }

    private fun hasBlePermission(): Boolean {
        // On API 31 (S) and above the BLUETOOTH_SCAN permission is checked; on earlier versions,
        // fine location.
        val perm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Manifest.permission.BLUETOOTH_SCAN
        else Manifest.permission.ACCESS_FINE_LOCATION
        return ContextCompat.checkSelfPermission(requireContext(), perm) == PackageManager.PERMISSION_GRANTED
    }

    override fun onDestroyView() {
        // Stopping the pulse before clearing _binding lets stopPulse still reset the button's
        // alpha and tint.
        ble?.stopScan(); ble = null; stopPulse()
        _binding = null; super.onDestroyView()
    }
}
