package com.elsavik.link.boxlink

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.SystemClock

import com.elsavik.link.util.AppLog

import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import org.json.JSONObject

/**
 * Android side of the BLE handshake with a box (protocol v3).
 *
 * The client scans for the box LINK service, connects with the MTU raised to 517,
 * subscribes to LINK, writes one request message to AUTH (in fragments), and reads the
 * Offer on the resulting notification.
 *
 * The request message is `[flags][kind][credential]`:
 *  - flags bit 0 = force the hotspot;
 *  - kind 1 = account, the credential being the token;
 *  - kind 2 = badge, the credential being `[uidLen][uid][blob]`.
 *
 * [startScan]/[stopScan] are a thin wrapper around the `BluetoothLeScanner`; callers
 * need the BLE scan permission.
 */
class BleLinkClient(private val context: Context) {

    /** A box seen during a scan; [name] comes from the name service data, else the device address. */
    data class Box(val device: BluetoothDevice, val name: String, val rssi: Int)

    /** The box's Offer, parsed from the LINK notification; [reason] says why it is not [ok]. */
    data class Offer(
        val ok: Boolean,
        val ssid: String?,
        val passphrase: String?,
        val host: String?,
        val staSsid: String?,
        val port: Int,
        val reason: String?,
        val ticket: String?,
    ) {
        /** True when the box refused because it could not verify the account. */
        val accountUnverifiable: Boolean get() = !ok && reason == REASON_UNVERIFIABLE

        companion object {
            /**
             * optString yields "" for a missing key and "null" for a JSON null; both become Kotlin
             * null. A missing port defaults to 8888.
             */
            fun parse(json: JSONObject) = Offer(
                ok = json.optBoolean("ok", false),
                ssid = json.optString("ssid").takeIf { it.isNotBlank() && it != "null" },
                passphrase = json.optString("psk").takeIf { it.isNotBlank() && it != "null" },
                host = json.optString("host").takeIf { it.isNotBlank() && it != "null" },
                staSsid = json.optString("staSsid").takeIf { it.isNotBlank() && it != "null" },
                port = json.optInt("port", BoxApi.DEFAULT_PORT),
                reason = json.optString("reason").takeIf { it.isNotBlank() && it != "null" },
                ticket = json.optString("ticket").takeIf { it.isNotBlank() && it != "null" },
            )
        }

        /** One-line recap for the log — the hotspot passphrase is never written out. */
        fun describe(): String =
            "ok=$ok host=$host port=$port ssid=$ssid psk=${if (passphrase != null) "yes" else "no"} " +
                "staSsid=$staSsid ticket=${if (ticket == null) "no" else "yes"} reason=$reason"
    }

    private val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    private val adapter: BluetoothAdapter? get() = manager.adapter
    private val mainHandler = Handler(Looper.getMainLooper())
    private var scanCallback: ScanCallback? = null

    /** Starts a BLE scan for boxes; each sighting goes to [onBox] on the main thread. */
    fun startScan(onBox: (Box) -> Unit): Boolean {
        val scanner = adapter?.bluetoothLeScanner
        if (scanner == null) {
            AppLog.w(LOG, "scan impossible: no BLE scanner (Bluetooth off?)")
            return false
        }
        // Only one scan callback is tracked, so a running scan is stopped first rather than left
        // orphaned.
        stopScan()
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val name = result.scanRecord?.getServiceData(ParcelUuid(NAME_DATA_UUID))
                    ?.let { String(it, Charsets.US_ASCII) }
                    ?: result.device.address
                // Scan results arrive off the main thread; onBox is posted so callers can touch
                // the UI.
                mainHandler.post { onBox(Box(result.device, name, result.rssi)) }
            }
        }
        return try {
            scanner.startScan(
                listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE_UUID)).build()),
                ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                callback,
            )
            // The callback is stored only once startScan has succeeded, so stopScan never tries to
            // stop a scan that was refused.
            scanCallback = callback
            AppLog.i(LOG, "scan started for the box link service")
            true
        } catch (e: SecurityException) {
            AppLog.w(LOG, "scan refused: BLE permission missing (${e.message})")
            false
        }
    }

    fun stopScan() {
        val callback = scanCallback ?: return
        try {
            adapter?.bluetoothLeScanner?.stopScan(callback)
            AppLog.d(LOG, "scan stopped")
        } catch (e: Exception) {
            AppLog.d(LOG, "scan stop ignored (${e.javaClass.simpleName})")
        }
        // The callback is cleared even when stopping throws, so a later startScan begins clean.
        scanCallback = null
    }

    /**
     * Connects [device], presents [credential], and reads back the box Offer.
     * [onDone] runs on the main thread exactly once: the Offer, or `reason` = a
     * `ble_*` code (connect failure `ble_connect_failed_*`, timeout, ...).
     *
     * [forceHotspot] sets bit 0 of the flags byte.
     */
    fun authenticate(
        device: BluetoothDevice,
        credential: BoxCredential,
        forceHotspot: Boolean = false,
        onDone: (offer: Offer?, reasonCode: String?) -> Unit,
    ) {
        val fragments = try {
            fragments(message(credential, forceHotspot))
        } catch (e: IllegalArgumentException) {
            // A ticket credential, or a message too long for the fragment count.
            mainHandler.post { onDone(null, "ble_bad_credential") }
            return
        }

        AppLog.i(
            LOG,
            "handshake with ${device.address}: protocol v3, forceHotspot=$forceHotspot, " +
                "$credential in ${fragments.size} fragment(s), ${fragments.sumOf { it.size }} bytes",
        )
        val done = AtomicBoolean(false)
        val connected = AtomicBoolean(false)
        val gattRef = AtomicReference<BluetoothGatt?>(null)
        // Counts the fragments the box has acknowledged, and is also the index of the next one to
        // send. Only GATT callbacks touch it, one after another.
        var written = 0

        fun finish(offer: Offer?, reason: String?) {
            // Only the first result is reported.
            if (!done.compareAndSet(false, true)) return
            if (reason != null) AppLog.w(LOG, "handshake failed: $reason")
            else AppLog.i(LOG, "offer received: ${offer?.describe()}")
            // Both deadlines are posted with TIMEOUT_TOKEN, so this one call cancels whichever is
            // still pending.
            mainHandler.removeCallbacksAndMessages(TIMEOUT_TOKEN)
            try {
                gattRef.get()?.disconnect()
                gattRef.get()?.close()
            } catch (e: Exception) {
                // Best effort.
            }
            mainHandler.post { onDone(offer, reason) }
        }

        val callback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                AppLog.d(LOG, "connection state: newState=$newState status=$status")
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        connected.set(true)
                        AppLog.d(LOG, "connected, requesting MTU $REQUESTED_MTU")
                        // Writes start only after the MTU exchange. At MTU 517 the ATT payload is
                        // 514 bytes, which holds a full 503-byte fragment.
                        gatt.requestMtu(REQUESTED_MTU)
                    }
                    BluetoothProfile.STATE_DISCONNECTED -> if (!done.get()) {
                        finish(
                            null,
                            if (connected.get()) "ble_disconnected_$status"
                            else "$CONNECT_FAILED$status",
                        )
                    }
                }
            }

            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
                AppLog.d(LOG, "MTU $mtu (status $status), discovering services")
                gatt.discoverServices()
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                AppLog.d(LOG, "services discovered (status $status), subscribing to LINK")
                val service = gatt.getService(SERVICE_UUID)
                if (service == null) {
                    finish(null, "ble_no_link_service"); return
                }
                val link = service.getCharacteristic(LINK_UUID)
                if (link == null) {
                    finish(null, "ble_no_link_char"); return
                }
                // Both steps are needed to get notifications: the local flag routes them to this
                // callback, and the CCC write asks the box to send them. Subscribing comes before
                // the AUTH write so the Offer cannot arrive unheard.
                gatt.setCharacteristicNotification(link, true)
                val ccc = link.getDescriptor(CCC_UUID)
                if (ccc == null) {
                    finish(null, "ble_no_ccc"); return
                }
                ccc.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                gatt.writeDescriptor(ccc)
            }

            override fun onDescriptorWrite(
                gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int,
            ) {
                AppLog.d(
                    LOG,
                    "LINK notifications enabled (status $status), writing the $credential to AUTH",
                )
                // The descriptor write status is not checked; the handshake moves on to AUTH
                // regardless.
                writeNext(gatt)
            }

            private fun writeNext(gatt: BluetoothGatt) {
                val auth = gatt.getService(SERVICE_UUID)?.getCharacteristic(AUTH_UUID)
                    ?: run { finish(null, "ble_no_auth_char"); return }
                // A write with response makes onCharacteristicWrite pace the fragments, so only
                // one is ever in flight.
                auth.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                auth.value = fragments[written]
                // A false return means the request was never queued and no write callback will
                // come, so the handshake ends here.
                if (!gatt.writeCharacteristic(auth)) finish(null, "ble_write_failed")
            }

            override fun onCharacteristicWrite(
                gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int,
            ) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    finish(null, "ble_write_status_$status"); return
                }
                written++
                if (written < fragments.size) {
                    writeNext(gatt)
                } else {
                    // The answer arrives as a notification, a few seconds later (account
                    // verification, wake-up, hotspot).
                    AppLog.d(LOG, "$credential written, waiting for the offer " +
                        "(account check, wake-up, hotspot: a few seconds)")
                }
            }

            // API 33+
            override fun onCharacteristicChanged(
                gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray,
            ) {
                // Android 13 and later call this overload instead of the one below. Both filter on
                // LINK because the Offer is the only notification expected.
                if (characteristic.uuid == LINK_UUID) deliver(value)
            }

            // Before API 33
            @Suppress("DEPRECATION")
            override fun onCharacteristicChanged(
                gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic,
            ) {
                if (characteristic.uuid == LINK_UUID) deliver(characteristic.value)
            }

            private fun deliver(value: ByteArray?) {
                if (value == null) {
                    finish(null, "ble_empty_offer"); return
                }
                AppLog.d(LOG, "LINK notification: ${value.size} bytes")
                val offer = try {
                    // Any failure, whether bad UTF-8 text or invalid JSON, ends as ble_bad_offer
                    // rather than escaping the binder callback.
                    Offer.parse(JSONObject(String(value, Charsets.UTF_8)))
                } catch (e: Exception) {
                    finish(null, "ble_bad_offer"); return
                }
                finish(offer, null)
            }
        }

        // Both deadlines are posted before connectGatt. Any finish, even one caused by a
        // SecurityException below, therefore finds them and cancels them.
        mainHandler.postAtTime(
            { finish(null, "ble_timeout") },
            TIMEOUT_TOKEN,
            SystemClock.uptimeMillis() + HANDSHAKE_TIMEOUT_MS,
        )
        // A connect that never reaches CONNECTED fails after CONNECT_TIMEOUT_MS instead of
        // waiting for the handshake deadline.
        mainHandler.postAtTime(
            {
                // Once the link has reached CONNECTED, this runnable does nothing and only the
                // handshake deadline applies.
                if (!connected.get()) finish(null, "${CONNECT_FAILED}timeout")
            },
            TIMEOUT_TOKEN,
            SystemClock.uptimeMillis() + CONNECT_TIMEOUT_MS,
        )
        try {
            // autoConnect is false, so this is a direct connect, which CONNECT_TIMEOUT_MS bounds.
            // TRANSPORT_LE keeps a dual-mode box on LE.
            gattRef.set(device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE))
        } catch (e: SecurityException) {
            finish(null, "ble_permission")
        }
    }

    companion object {
        /** Prefix of the connect-failure reasons, followed by the GATT status or `timeout`. */
        const val CONNECT_FAILED = "ble_connect_failed_"

        private const val LOG = "Ble"

        /** Offer reason when the box could not verify the account. */
        const val REASON_UNVERIFIABLE = "account_unverifiable"

        private const val REQUESTED_MTU = 517

        /** Deadline for the whole handshake. */
        private const val HANDSHAKE_TIMEOUT_MS = 40_000L

        /** Deadline for reaching the connected state. */
        private const val CONNECT_TIMEOUT_MS = 10_000L

        /** Message bytes per fragment, after the 3-byte fragment header. */
        private const val FRAGMENT_DATA = 500

        private const val KIND_ACCOUNT = 1
        private const val KIND_BADGE = 2
        private const val PROTOCOL_VERSION = 3.toByte()

        val SERVICE_UUID: UUID = UUID.fromString("d1bc1000-cafe-1000-8000-00805f9b0001")
        val AUTH_UUID: UUID = UUID.fromString("d1bc1001-cafe-1000-8000-00805f9b0001")
        val LINK_UUID: UUID = UUID.fromString("d1bc1002-cafe-1000-8000-00805f9b0001")
        val NAME_DATA_UUID: UUID = UUID.fromString("0000d1bc-0000-1000-8000-00805f9b34fb")
        private val CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private val TIMEOUT_TOKEN = Any()

        /**
         * The AUTH payload: the request message, split in protocol-v3 fragments,
         * each prefixed with `[version][index][count]`.
         */
        internal fun fragments(message: ByteArray): List<ByteArray> {
            val chunks = message.toList().chunked(FRAGMENT_DATA)
            // The count travels in one byte, so a message may span 1 to 255 fragments, at most
            // 127,500 bytes. A 1,201-byte message gives three fragments of 503, 503 and 204 bytes.
            // A count of 255 becomes the byte 0xFF.
            require(chunks.size in 1..255) { "message of ${message.size} bytes" }
            return chunks.mapIndexed { index, chunk ->
                byteArrayOf(PROTOCOL_VERSION, index.toByte(), chunks.size.toByte()) +
                    chunk.toByteArray()
            }
        }

        /**
         * The one request message of protocol v3: `[flags][kind][credential]`. Bit 0 of
         * the flags byte requests the hotspot. A ticket is rejected: it goes to
         * `POST /auth`, not to the handshake.
         */
        internal fun message(credential: BoxCredential, forceHotspot: Boolean): ByteArray {
            val out = ByteArrayOutputStream()
            out.write(if (forceHotspot) 0x01 else 0x00)
            when (credential) {
                is BoxCredential.Account -> {
                    out.write(KIND_ACCOUNT)
                    // The token has no length prefix: it runs to the end of the message.
                    out.write(credential.token.toByteArray(Charsets.UTF_8))
                }
                is BoxCredential.Badge -> {
                    out.write(KIND_BADGE)
                    // The uid length takes one byte; it tells the box where uid ends and blob
                    // begins. The blob runs to the end of the message.
                    out.write(credential.uid.size)
                    out.write(credential.uid)
                    out.write(credential.blob)
                }
                is BoxCredential.Ticket ->
                    throw IllegalArgumentException("a ticket is for POST /auth, not for the handshake")
            }
            return out.toByteArray()
        }
    }
}
