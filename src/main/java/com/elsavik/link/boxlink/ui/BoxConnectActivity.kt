package com.elsavik.link.boxlink.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Network
import android.os.Build
import android.os.Bundle
import android.widget.Button
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.elsavik.link.R
import com.elsavik.link.backend.BackendSession
import com.elsavik.link.badge.CredentialStore
import com.elsavik.link.boxlink.BleLinkClient
import com.elsavik.link.boxlink.BoxApi
import com.elsavik.link.boxlink.BoxCredential
import com.elsavik.link.boxlink.BoxDiscovery
import com.elsavik.link.boxlink.BoxSession
import com.elsavik.link.boxlink.WifiJoiner
import com.elsavik.link.databinding.ActivityBoxConnectBinding
import com.elsavik.link.ui.SecureActivity
import com.elsavik.link.util.AppLog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Connects to a box: one seen nearby by Bluetooth, one found on this network, or one at a typed
 * address. The phone presents the signed-in account (or, when there is none or the box cannot
 * check it, the enrolled badge): over Bluetooth the box answers with an offer (its hotspot to
 * join, or its address on the shared network, and a ticket), and the session is then opened on
 * the box's HTTP API. An open session goes on to [BoxHubActivity].
 */
class BoxConnectActivity : SecureActivity() {

    private lateinit var binding: ActivityBoxConnectBinding
    private lateinit var ble: BleLinkClient
    private lateinit var discovery: BoxDiscovery

    /** The hotspot joined for the connection under way, handed to the session once it opens. */
    private var joiner: WifiJoiner? = null
    private var connecting = false

    /** Device addresses already listed, so a box seen again is not listed twice. */
    private val listed = mutableSetOf<String>()

    private val permissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.values.all { it }) startScan()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBoxConnectBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = getString(R.string.connect_title)
        binding.tvConnectStatus.setText(R.string.connect_hint)
        binding.tvSearching.setText(R.string.connect_none_yet)
        ble = BleLinkClient(this)
        discovery = BoxDiscovery(this) { name, host, port ->
            if (listed.add("$host:$port")) {
                binding.tvSearching.setText(R.string.connect_discovered)
                binding.listBoxes.addView(row("$name · $host:$port") { connectHttp(host, port, null, null) })
            }
        }
        binding.btnConnect.setOnClickListener { connectTyped() }
    }

    override fun onStart() {
        super.onStart()
        startScan()
        discovery.start()
    }

    override fun onStop() {
        ble.stopScan()
        discovery.stop()
        super.onStop()
    }

    override fun onDestroy() {
        // A hotspot joined for a connection that did not open a session is left.
        joiner?.leave()
        super.onDestroy()
    }

    @SuppressLint("MissingPermission")
    private fun startScan() {
        // Android 12 and later scan and connect with the nearby-devices permissions; earlier
        // versions need fine location.
        val needed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        if (needed.any { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }) {
            binding.tvBleStatus.setText(R.string.connect_ble_permission)
            binding.tvBleStatus.setOnClickListener { permissions.launch(needed) }
            return
        }
        binding.tvBleStatus.setOnClickListener(null)
        val started = ble.startScan { box ->
            if (listed.add(box.device.address)) {
                binding.tvBleStatus.setText(R.string.connect_ble_header)
                binding.listBleBoxes.addView(row("${box.name} · ${box.rssi} dBm") { connectBle(box, false) })
            }
        }
        if (!started) binding.tvBleStatus.setText(R.string.connect_ble_off)
        else if (binding.listBleBoxes.childCount == 0) binding.tvBleStatus.setText(R.string.connect_ble_hint)
    }

    private fun row(text: String, onClick: () -> Unit) = Button(this).apply {
        this.text = text
        isAllCaps = false
        setOnClickListener { if (!connecting) onClick() }
    }

    /** A typed "host" or "host:port"; the port defaults to the box's. */
    private fun connectTyped() {
        if (connecting) return
        val typed = binding.inputIp.text.toString().trim()
        if (typed.isEmpty()) return
        val host = typed.substringBefore(':')
        val port = typed.substringAfter(':', "").toIntOrNull() ?: BoxApi.DEFAULT_PORT
        connectHttp(host, port, null, null)
    }

    /**
     * What the phone presents: the account when signed in (unless [badge] is asked for), else
     * the enrolled badge. Null, with the reason shown, when there is neither or the badge cannot
     * be read.
     */
    private fun credential(badge: Boolean = false): BoxCredential? {
        val token = BackendSession.token
        if (token != null && !badge) return BoxCredential.Account(token)
        if (CredentialStore.isEnrolled(this)) {
            val blob = CredentialStore.blob(this)
            if (blob == null) {
                status(getString(R.string.connect_badge_locked))
                return null
            }
            return BoxCredential.Badge(CredentialStore.uid(this), blob)
        }
        if (token != null) return BoxCredential.Account(token)
        status(getString(R.string.connect_no_account))
        return null
    }

    /** The Bluetooth handshake with [box], then the offer it answers with. */
    @SuppressLint("MissingPermission")
    private fun connectBle(box: BleLinkClient.Box, forceHotspot: Boolean, badge: Boolean = false) {
        val credential = credential(badge) ?: return
        connecting = true
        ble.stopScan()
        status(getString(
            if (credential is BoxCredential.Badge) R.string.connect_step_ble_badge else R.string.connect_step_ble,
            box.name,
        ))
        ble.authenticate(box.device, credential, forceHotspot) { offer, reason ->
            when {
                offer == null -> done(getString(R.string.connect_ble_failed, reason))
                // The box could not check the account: the badge is tried when there is one.
                offer.accountUnverifiable && credential is BoxCredential.Account && CredentialStore.isEnrolled(this) ->
                    connectBle(box, forceHotspot, badge = true)
                offer.accountUnverifiable -> done(getString(R.string.connect_account_unverifiable))
                !offer.ok -> done(getString(R.string.connect_ble_rejected, offer.reason ?: "?"))
                else -> join(box, offer, credential)
            }
        }
    }

    /** The box's hotspot when it offers one, else its address on the shared network. */
    private fun join(box: BleLinkClient.Box, offer: BleLinkClient.Offer, credential: BoxCredential) {
        // The ticket the box handed over opens the session; without one the credential does.
        val session = offer.ticket?.let { BoxCredential.Ticket(it) } ?: credential
        val ssid = offer.ssid
        val passphrase = offer.passphrase
        if (ssid != null && passphrase != null) {
            status(getString(R.string.connect_step_hotspot, ssid))
            val wifi = WifiJoiner(this)
            joiner = wifi
            wifi.join(ssid, passphrase,
                { network, gateway ->
                    val host = gateway ?: offer.host
                    if (host == null) done(getString(R.string.connect_wifi_failed, "no address"))
                    else connectHttp(host, offer.port, network, session)
                },
                { code -> done(getString(R.string.connect_wifi_failed, code)) },
            )
            return
        }
        val host = offer.host ?: return done(getString(R.string.connect_ble_rejected, "no address"))
        status(getString(R.string.connect_step_wifi, offer.staSsid ?: host))
        connectHttp(host, offer.port, null, session, retryWithHotspot = box)
    }

    /**
     * Opens the session at [host]:[port] with [given] (the signed-in account or the badge when
     * null), then goes on to the hub. A box reached on the shared network that does not answer
     * can be asked for its hotspot instead ([retryWithHotspot]).
     */
    private fun connectHttp(
        host: String, port: Int, network: Network?, given: BoxCredential?,
        retryWithHotspot: BleLinkClient.Box? = null,
    ) {
        val credential = given ?: credential() ?: return
        connecting = true
        status(getString(R.string.connect_step_http, "$host:$port"))
        lifecycleScope.launch {
            val api = BoxApi(host, port, network)
            try {
                withContext(Dispatchers.IO) { api.auth(credential) }
                BoxSession.open(api, joiner)
                joiner = null
                connecting = false
                startActivity(Intent(this@BoxConnectActivity, BoxHubActivity::class.java))
                finish()
            } catch (c: CancellationException) {
                throw c
            } catch (e: BoxApi.ApiException) {
                AppLog.w(LOG, "session refused by $host:$port: ${e.message}")
                done(if (e.detail == "account_unverifiable") getString(R.string.connect_account_unverifiable)
                    else getString(R.string.connect_rejected, e.detail ?: e.error))
            } catch (e: Exception) {
                AppLog.w(LOG, "$host:$port unreachable: ${e.javaClass.simpleName}: ${e.message}")
                done(getString(R.string.connect_failed, e.message ?: e.javaClass.simpleName))
                if (retryWithHotspot != null) AlertDialog.Builder(this@BoxConnectActivity)
                    .setMessage(getString(R.string.connect_failed, e.message ?: e.javaClass.simpleName))
                    .setPositiveButton(R.string.connect_force_hotspot) { _, _ -> connectBle(retryWithHotspot, true) }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            }
        }
    }

    private fun status(text: String) {
        binding.tvConnectStatus.text = text
    }

    /** The connection under way ended without a session: [text] says why. */
    private fun done(text: String) {
        status(text)
        joiner?.leave()
        joiner = null
        connecting = false
    }

    private companion object {
        const val LOG = "Connect"
    }
}
