/*
 * Keeps one GATT link to the unit and turns app commands and unit notifications into traffic both
 * ways. Commands arrive as local broadcasts, become byte arrays, and pass through an ActionQueue
 * so that only one GATT write is in flight; each write callback calls next to release the
 * following one. Connecting runs service discovery, then turns on event notifications through the
 * same queue. The outcome of that descriptor write is stored on the central unit row and broadcast
 * as the connection status. onEvent turns notifications into status broadcasts or sensor reading
 * updates.
 */
package com.landalix.wsdevreg.btle

import android.app.Service
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.v4.content.LocalBroadcastManager

import com.landalix.wsdevreg.L
import com.landalix.wsdevreg.database.DatabaseCreator

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import java.util.UUID

/*
 * The unit's GATT service (SERVICE_UUID) has two characteristics; every byte is one field.
 *   COMMAND_UUID, written by the app:   [1, id, type] register a sensor, [2, id] remove a sensor
 *   EVENT_UUID, notified by the unit:   [1, SD_ code] deploy status,
 *                                       [2, id, SR_ code] remove status,
 *                                       [3, id, rssi, state, hum, tmp, power high, power low]
 *                                       readings (rssi, state, hum and tmp signed)
 */
val SERVICE_UUID: UUID = UUID.fromString("DC0C5456-A425-11E7-86C8-8C882B000463")
val COMMAND_UUID: UUID = UUID.fromString("DC0C5457-A425-11E7-86C8-8C882B000463")
val EVENT_UUID: UUID = UUID.fromString("DC0C5458-A425-11E7-86C8-8C882B000463")
/**
 * This is the standard Client Characteristic Configuration descriptor; writing
 * ENABLE_NOTIFICATION_VALUE to it makes the unit notify EVENT_UUID.
 */
val CLIENT_CONFIG_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

const val ACTION_CONNECTION_STATUS = "connectionstatus"
const val ACTION_REGISTER = "registerslave"
const val ACTION_REMOVE = "actionremove"
const val ACTION_DATA = "actiondata"

const val ACTION_DEPLOY_STATUS = "deploystatus"
const val ACTION_REMOVE_STATUS = "removestatus"

const val NO_SIGNAL_DELAY = 1000L * 3
const val ADDRESS_EXTRA = "address"
const val SLAVE_ID = "slaveid"
const val SLAVE_TYPE = "slavetype"

const val STATUS_CONNECTED = "connected"
const val STATUS_REMOVED = "removed"
const val STATUS_DEPLOYED = "depoloyed"

/**
 * These are values of the SD_ code byte in deploy events; onEvent forwards the byte as
 * STATUS_DEPLOYED without checking it.
 */
const val SD_UNKOWN = 0x00
const val SD_REGISTERED = 0x01
const val SD_ERROR = 0x02
const val SD_TEMP_MON = 0x03

/**
 * These are values of the SR_ code byte in remove events, forwarded as STATUS_REMOVED.
 */
const val SR_ERROR = 0x00
const val SR_REMOVED = 0x01
const val SR_404 = 0x02
const val SR_FUL_REG = 0x03

/**
 * Holds the GATT link to the central unit whose address ConnectActivity starts it with.
 */
class BluetoothLeService : Service() {

    companion object {
        /**
         * Hands ACTION_REGISTER or ACTION_REMOVE to the running service; with none running, nothing
         * receives it.
         */
        fun sendCommand(context: Context, action: String, bundle: Bundle) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(action).putExtras(bundle))
        }
    }

    /**
     * All queue and onEvent work is posted here, so the unsynchronized deque inside ActionQueue is
     * used from the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val queue = ActionQueue()
    private var gatt: BluetoothGatt? = null

    private val commandReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // Missing extras give id 0 and type 0. Any action other than ACTION_REGISTER builds
            // the remove command; for example, register with id 5 and type 3 gives [1, 5, 3].
            val id = intent.getByteExtra(SLAVE_ID, 0)
            val command = if (intent.action == ACTION_REGISTER) byteArrayOf(1, id, intent.getByteExtra(SLAVE_TYPE, 0))
            else byteArrayOf(2, id)
            // GATT allows one outstanding operation, so writes wait their turn. If a write cannot
            // start, write returns false and the queue moves on without it.
            queue.add { write(command) }
        }
    }

    /**
     * Binding is refused; all talk goes through local broadcasts.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        LocalBroadcastManager.getInstance(this).registerReceiver(commandReceiver,
                IntentFilter(ACTION_REGISTER).apply { addAction(ACTION_REMOVE) })
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val address = intent?.getStringExtra(ADDRESS_EXTRA)
        // A later start while a link object exists, or a start without an address, changes
        // nothing. autoConnect false makes a direct connection attempt.
        if (gatt == null && address != null) {
            L.d("Connecting to $address")
            val adapter = (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            gatt = adapter.getRemoteDevice(address).connectGatt(this, false, gattCallback)
        }
        // After the system kills the service, it is not recreated with a null intent.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(commandReceiver)
        gatt?.close()
        gatt = null
        super.onDestroy()
    }

    /**
     * True while the write is under way: onCharacteristicWrite then moves the queue on.
     */
    private fun write(command: ByteArray): Boolean {
        val characteristic = gatt?.getService(SERVICE_UUID)?.getCharacteristic(COMMAND_UUID) ?: return false
        // The value stored on the characteristic is what writeCharacteristic sends.
        characteristic.value = command
        return gatt?.writeCharacteristic(characteristic) == true
    }

    private fun broadcast(intent: Intent) = LocalBroadcastManager.getInstance(this).sendBroadcast(intent)

    private fun setConnected(connected: Boolean) {
        // The database work runs off the main thread. The status broadcast goes out after the
        // save, even when no central unit row exists.
        GlobalScope.launch(Dispatchers.Default) {
            val dao = DatabaseCreator.wsDatabase.centralUnitDao()
            // The row is saved again through create, with only connected changed.
            dao.getEntity()?.let { dao.create(it.apply { this.connected = connected }) }
            broadcast(Intent(ACTION_CONNECTION_STATUS).putExtra(STATUS_CONNECTED, connected))
        }
    }

    private fun onEvent(event: ByteArray) {
        L.d("Event ${event.joinToString()}")
        // The first byte selects the event kind; kinds other than 1, 2 and 3 are ignored.
        when (event[0].toInt()) {
            1 -> broadcast(Intent(ACTION_DEPLOY_STATUS).putExtra(STATUS_DEPLOYED, event[1].toInt()))
            2 -> broadcast(Intent(ACTION_REMOVE_STATUS)
                    .putExtra(SLAVE_ID, event[1].toInt() and 0xFF)
                    .putExtra(STATUS_REMOVED, event[2].toInt()))
            3 -> GlobalScope.launch(Dispatchers.Default) {
                val dao = DatabaseCreator.wsDatabase.slaveDao()
                dao.getSlaveById(event[1].toInt() and 0xFF)?.let {
                    it.rssi = event[2].toInt()
                    it.state = event[3].toInt()
                    // hum and tmp are stored as text of the signed byte; for example, 0xF6 gives
                    // "-10".
                    it.hum = event[4].toString()
                    it.tmp = event[5].toString()
                    // Power is a big-endian unsigned 16-bit value: bytes 0x01 and 0x2C give 1*256
                    // + 44 = 300.
                    it.power = ((event[6].toInt() and 0xFF) * 256 + (event[7].toInt() and 0xFF)).toString()
                    it.updated = System.currentTimeMillis()
                    dao.updateSlave(it)
                }
            }
        }
    }

    // The link reports on a binder thread; everything it starts runs on the main thread.
    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            handler.post {
                // Every state other than connected is reported as disconnected; status is not
                // consulted.
                if (newState == BluetoothProfile.STATE_CONNECTED) gatt.discoverServices()
                else setConnected(false)
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            handler.post {
                val events = gatt.getService(SERVICE_UUID)?.getCharacteristic(EVENT_UUID)
                val config = events?.getDescriptor(CLIENT_CONFIG_UUID)
                // If the event characteristic, its config descriptor or local notification
                // enabling is missing, the link counts as failed.
                if (config == null || !gatt.setCharacteristicNotification(events, true)) {
                    setConnected(false)
                } else {
                    config.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    // The descriptor write goes through the queue so it cannot overlap a command
                    // write; onDescriptorWrite releases it.
                    queue.add { gatt.writeDescriptor(config) }
                }
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            handler.post {
                // Connected is reported only here, after notifications are on. A true value is
                // what makes ConnectActivity send its register commands.
                setConnected(status == BluetoothGatt.GATT_SUCCESS)
                queue.next()
            }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // Each write completion releases the queue whatever its status.
            handler.post { queue.next() }
        }

        // This is the newer callback form, which hands over the notified bytes directly.
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            handler.post { onEvent(value) }
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // The value is read before posting, so the event handled is the one delivered with
            // this call, not whatever the characteristic holds later.
            val value = characteristic.value
            handler.post { onEvent(value) }
        }
    }
}
