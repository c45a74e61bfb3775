/*
 * STAND-IN for the camera box's Bluetooth side, part of the box stand-in (BoxStandIn), played on
 * Robolectric's Bluetooth shadows: the box advertises its link service with its name, and answers
 * the phone's protocol-v3 handshake on its GATT (MTU, services, LINK notifications, AUTH
 * fragments) with an offer computed from the stand-in: its hotspot (or, with [hotspot] off, its
 * address on the shared network), its port and a ticket it issued; or a refusal with the reason
 * (account_unverifiable when it cannot ask the backend, account_unknown, badge_unknown).
 */
package stubs.box

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.UUID
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

class BoxGatt(private val box: BoxStandIn, private val hotspot: Boolean = true) {

    /** The box as the phone's Bluetooth sees it. */
    val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)

    /** The passphrase of the box's hotspot, named by its `wifi.ssid` setting. */
    val passphrase = "dvb-${box.tNumber}-link"

    private val main = Handler(Looper.getMainLooper())

    /** Starts advertising: a scan the phone runs now or later sees the box; a connection is served. */
    fun advertise(adapter: BluetoothAdapter) {
        shadowOf(device).setGattConnectionInterceptor { serve(it) }
        val name = "T-${box.tNumber}".toByteArray(Charsets.US_ASCII)
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(SERVICE.leastSignificantBits).putLong(SERVICE.mostSignificantBits).array()
        val record = byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid +
            byteArrayOf((3 + name.size).toByte(), 0x16, 0xbc.toByte(), 0xd1.toByte()) + name
        shadowOf(adapter.bluetoothLeScanner).addScanResult(
            ScanResult(device, ScanRecord.parseFromBytes(record), -58, SystemClock.elapsedRealtimeNanos()))
    }

    /** One connection of the phone: the box's GATT in front of the phone's callback. */
    private fun serve(gatt: BluetoothGatt) {
        val link = BluetoothGattCharacteristic(LINK, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        link.addDescriptor(BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE))
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(BluetoothGattCharacteristic(AUTH, BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE))
        service.addCharacteristic(link)
        val shadow = shadowOf(gatt)
        shadow.addDiscoverableService(service)
        val phone = shadow.gattCallback
        val message = ByteArrayOutputStream()
        shadow.gattCallback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) =
                phone.onConnectionStateChange(g, status, state)
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = phone.onMtuChanged(g, mtu, status)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = phone.onServicesDiscovered(g, status)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) =
                phone.onDescriptorWrite(g, d, status)

            /** A fragment `[3][index][count]` + data; the last one completes the request. */
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                val fragment = c.value
                message.write(fragment, 3, fragment.size - 3)
                phone.onCharacteristicWrite(g, c, status)
                if (fragment[1] + 1 == fragment[2].toInt()) {
                    val offer = offer(message.toByteArray()).toString().toByteArray()
                    main.post { phone.onCharacteristicChanged(g, link, offer) }
                }
            }
        }
        main.post { shadow.notifyConnection(device.address) }
    }

    /** The box's answer to the request `[flags][kind][credential]`. */
    private fun offer(message: ByteArray): JSONObject {
        val refusal = when (message[1].toInt()) {
            1 -> when (box.account(String(message, 2, message.size - 2))) {
                null -> "account_unverifiable"
                "" -> "account_unknown"
                else -> null
            }
            2 -> {
                val uid = message.copyOfRange(3, 3 + message[2])
                val blob = message.copyOfRange(3 + message[2], message.size)
                val b64 = Base64.getEncoder()
                if (box.badges[b64.encodeToString(uid)] == b64.encodeToString(blob)) null else "badge_unknown"
            }
            else -> "bad_request"
        }
        if (refusal != null) return JSONObject().put("ok", false).put("reason", refusal)
        val offer = JSONObject().put("ok", true).put("host", box.host).put("port", box.port).put("ticket", box.issueTicket())
        return if (hotspot || message[0].toInt() and 1 == 1) offer.put("ssid", box.config["wifi.ssid"]).put("psk", passphrase)
        else offer.put("staSsid", "site-${box.tNumber}")
    }

    private companion object {
        const val ADDRESS = "D1:BC:00:00:12:67"
        val SERVICE: UUID = UUID.fromString("d1bc1000-cafe-1000-8000-00805f9b0001")
        val AUTH: UUID = UUID.fromString("d1bc1001-cafe-1000-8000-00805f9b0001")
        val LINK: UUID = UUID.fromString("d1bc1002-cafe-1000-8000-00805f9b0001")
        val CCC: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
