// Stand-in for the central unit, a Bluetooth LE device that can't be had here. It plays the unit
// over Robolectric's Bluetooth shadows for runs and tests: it advertises under its id with the
// unit's service, accepts the app's GATT link, answers register and remove commands from its own
// record of deployed sensors (type 1 deploys as SD_REGISTERED, types 2 and 3 as SD_TEMP_MON, any
// other as SD_ERROR; removing a sensor it does not hold gives SR_404) and sends readings. The bytes
// are the app's own layout (see btle/BluetoothLeService.kt).
package stubs

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.SystemClock
import com.landalix.wsdevreg.btle.CLIENT_CONFIG_UUID
import com.landalix.wsdevreg.btle.COMMAND_UUID
import com.landalix.wsdevreg.btle.EVENT_UUID
import com.landalix.wsdevreg.btle.SD_ERROR
import com.landalix.wsdevreg.btle.SD_REGISTERED
import com.landalix.wsdevreg.btle.SD_TEMP_MON
import com.landalix.wsdevreg.btle.SERVICE_UUID
import com.landalix.wsdevreg.btle.SR_404
import com.landalix.wsdevreg.btle.SR_REMOVED
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder

class CentralUnitStub(private val unitId: String, val address: String = "0C:88:2B:00:04:63") {
    /** Deployed sensors: id to type. */
    val deployed = mutableMapOf<Int, Int>()

    /** False: register commands go unanswered. */
    var answers = true

    var gatt: BluetoothGatt? = null
        private set
    private lateinit var app: BluetoothGattCallback

    private val commands = BluetoothGattCharacteristic(COMMAND_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
    private val events = BluetoothGattCharacteristic(EVENT_UUID,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ).apply {
        addDescriptor(BluetoothGattDescriptor(CLIENT_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
    }
    private val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(commands)
        addCharacteristic(events)
    }

    /** Turns the phone's Bluetooth on and advertises: a scan for the unit finds it. */
    fun advertise() {
        val adapter = (RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setGattConnectionInterceptor { accept(it) }
        val name = unitId.toByteArray()
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(SERVICE_UUID.leastSignificantBits).putLong(SERVICE_UUID.mostSignificantBits).array()
        // Advertising data: flags, complete local name, complete list of 128-bit service UUIDs.
        val record = byteArrayOf(2, 0x01, 0x06, (name.size + 1).toByte(), 0x09) + name + byteArrayOf(17, 0x07) + uuid
        shadowOf(adapter.bluetoothLeScanner).addScanResult(
                ScanResult(device, ScanRecord.parseFromBytes(record), -60, SystemClock.elapsedRealtimeNanos()))
    }

    private fun accept(gatt: BluetoothGatt) {
        this.gatt = gatt
        val link = shadowOf(gatt)
        app = link.gattCallback
        link.setGattCallback(unit)
        link.addDiscoverableService(service)
        link.allowCharacteristicNotification(events)
        link.notifyConnection(address)
    }

    /** The unit goes out of reach. */
    fun drop() = shadowOf(gatt!!).notifyDisconnection(address)

    /** A reading of sensor [id]; power in the unit's own unit, 0 to 65535. */
    fun sendReadings(id: Int, rssi: Int, state: Int, hum: Int, tmp: Int, power: Int) =
            notify(byteArrayOf(3, id.toByte(), rssi.toByte(), state.toByte(), hum.toByte(), tmp.toByte(),
                    (power shr 8).toByte(), power.toByte()))

    private fun notify(value: ByteArray) {
        events.value = value
        app.onCharacteristicChanged(gatt!!, events, value)
    }

    /** Stands between the link and the app: sees what the app writes and answers it. */
    private val unit = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                app.onConnectionStateChange(gatt, status, newState)

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
                app.onDescriptorWrite(gatt, descriptor, status)

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            val command = characteristic.value
            app.onCharacteristicWrite(gatt, characteristic, status)
            val id = command[1].toInt() and 0xFF
            if (command[0].toInt() == 1 && answers) {
                val type = command[2].toInt()
                val deploy = when (type) {
                    1 -> SD_REGISTERED
                    2, 3 -> SD_TEMP_MON
                    else -> SD_ERROR
                }
                if (deploy != SD_ERROR) deployed[id] = type
                notify(byteArrayOf(1, deploy.toByte()))
            } else if (command[0].toInt() == 2) {
                notify(byteArrayOf(2, command[1], (if (deployed.remove(id) != null) SR_REMOVED else SR_404).toByte()))
            }
        }
    }
}
