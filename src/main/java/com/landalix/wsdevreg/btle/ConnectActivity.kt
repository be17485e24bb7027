/*
 * Finds the central unit by BLE scan, starts BluetoothLeService on it, and once connected sends
 * register commands for every stored sensor plus the one passed in, then finishes. The unit id is
 * read once from CentralUnitViewModel and used as the advertised name in the scan filter. If
 * Bluetooth is off, the scan waits for the enable request to return. The service reports back
 * through ACTION_CONNECTION_STATUS broadcasts. The result code gives the outcome: 1 registered, 2
 * scan period ran out, 3 connection failed.
 */
package com.landalix.wsdevreg.btle

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.ParcelUuid
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity

import com.landalix.wsdevreg.L
import com.landalix.wsdevreg.R
import com.landalix.wsdevreg.database.CentralUnitEntity
import com.landalix.wsdevreg.database.SlaveEntity
import com.landalix.wsdevreg.viewmodels.CentralUnitViewModel
import com.landalix.wsdevreg.viewmodels.SlaveViewModel

import java.util.concurrent.atomic.AtomicBoolean

class ConnectActivity : AppCompatActivity() {

    private var btScanner: BluetoothLeScanner? = null

    // Without a scanner (Bluetooth off), the scan waits for the unit's id and for the answer to
    // the request to turn Bluetooth on.
    private var centralId: String? = null
    private var awaitingBluetooth = false

    /**
     * This handler is bound to the looper of the thread that creates the activity, the main one.
     */
    private val handler = Handler()

    private var activeSlaveId = 0
    private var activeSensorType = 0

    companion object {
        const val EXTRA_SENSOR_ID = "extraSensorId"
        const val EXTRA_SENSOR_TYPE = "extraSensorType"
    }

    /**
     * Low latency gives the quickest discovery at a higher power cost, which fits the short scan
     * window.
     */
    private val scanSettings: ScanSettings by lazy {
        ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build()
    }

    /**
     * The first result wins; results arriving before the scan actually stops are ignored.
     */
    val deviceFound = AtomicBoolean(false)

    private val leScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            L.d("** Found device **")
            if (deviceFound.getAndSet(true)) {
                return
            }

            println("Device: ${result.device}")
            stopScan()
            L.d("Stop scanning")

            //We need to connect to this
            startService(Intent(this@ConnectActivity, BluetoothLeService::class.java).apply {
                // The service connects only if it holds no link yet.
                putExtra(ADDRESS_EXTRA, result.device.address)
            })
        }

        override fun onScanFailed(errorCode: Int) {
            // A failed scan is only logged; the delayed finish in scanLeDevice still ends the
            // activity with result 2.
            L.d("Scan failed")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connect)

        // Missing extras give 0. Both values are later cut to a byte, so 300 is sent as 44.
        activeSlaveId = intent.getIntExtra(EXTRA_SENSOR_ID, 0)
        activeSensorType = intent.getIntExtra(EXTRA_SENSOR_TYPE, 0)

        val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val adapter = bluetoothManager.adapter

        // With no adapter at all, no request is made, btScanner stays null, the scan calls do
        // nothing, and the delayed finish gives result 2.
        if (adapter?.isEnabled == false) {
            //we should request the device to enable bluetooth
            awaitingBluetooth = true
            startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1)
        }

        // bluetoothLeScanner is null while Bluetooth is off, which is what onActivityResult
        // checks.
        btScanner = adapter?.bluetoothLeScanner

        val viewModel = ViewModelProviders.of(this).get(CentralUnitViewModel::class.java)
        viewModel.observableProducts.observe(this, object : Observer<CentralUnitEntity?> {
            override fun onChanged(imc: CentralUnitEntity?) {
                centralId = imc!!.id

                // This scans now if a scanner exists or no enable request is pending; otherwise
                // onActivityResult scans once centralId is known. Whichever of the two comes last
                // starts the scan.
                if (btScanner != null || !awaitingBluetooth) scanLeDevice(imc.id)
                // The observer removes itself after the first value, so the unit id is used once.
                viewModel.observableProducts.removeObserver(this)
            }
        })

        val filter = IntentFilter().apply {
            addAction(ACTION_CONNECTION_STATUS)
        }

        // This receiver is paired with the unregister in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The scanner is there only once Bluetooth is on; if the user leaves it off, the scan
        // times out with result 2.
        if (requestCode == 1 && btScanner == null) {
            awaitingBluetooth = false
            btScanner = (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter?.bluetoothLeScanner
            centralId?.let { scanLeDevice(it) }
        }
    }

    private fun scanLeDevice(name: String) {
        L.d("Start scanning for device: $name")
        // A match needs both the unit service UUID and an advertised name equal to the unit id.
        val filter = listOf(ScanFilter.Builder()
                .setServiceUuid(ParcelUuid(SERVICE_UUID))
                .setDeviceName(name).build())

        // Stops scanning after 10 seconds.
        val SCAN_PERIOD : Long = 10000
        // This timer only stops the scan; the one below also ends the activity.
        handler.postDelayed({ btScanner?.stopScan(leScanCallback) }, SCAN_PERIOD)
        btScanner?.startScan(filter, scanSettings, leScanCallback)

        // Ten seconds after the scan starts, this finishes the activity with result 2.
        Handler().postDelayed({
            btScanner?.stopScan(leScanCallback)
            setResult(2)
            finish()
        }, SCAN_PERIOD)
    }

    private fun stopScan() {
        btScanner?.stopScan(leScanCallback)
    }

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                L.d("Intent action: " + it.action)
                when (it.action) {
                    ACTION_CONNECTION_STATUS -> {
                        // Connected true arrives only after notifications are enabled on the unit.
                        if (it.getBooleanExtra(STATUS_CONNECTED, false)) {
                            //connected
                            L.d("Connected SUCCESS")
                            addPendingSensors()
                        } else {
                            //disconnected
                            stopService(Intent(this@ConnectActivity, BluetoothLeService::class.java))
                            setResult(3)
                            L.d("Connected FAIL")
                            finish()
                        }
                    }
                }
            }
        }
    }

    private fun addPendingSensors() {
        val viewModel = ViewModelProviders.of(this).get(SlaveViewModel::class.java)
        // The first non-null sensor list sends one register command per stored sensor, then one
        // for the active sensor.
        viewModel.observableProducts.observe(this, object : Observer<List<SlaveEntity>?> {
            override fun onChanged(slaves: List<SlaveEntity>?) {
                slaves?.let {
                    for (slave in it) {
                        BluetoothLeService.sendCommand(this@ConnectActivity, ACTION_REGISTER, Bundle().apply {
                            // The id and type are cut to a byte; for example, id 260 goes out as
                            // 4.
                            putByte(SLAVE_ID, slave.id.toByte())
                            putByte(SLAVE_TYPE, slave.type.toByte())
                        })
                    }

                    BluetoothLeService.sendCommand(this@ConnectActivity, ACTION_REGISTER, Bundle().apply {
                        putByte(SLAVE_ID, activeSlaveId.toByte())
                        putByte(SLAVE_TYPE, activeSensorType.toByte())
                    })
                    // Result 1 and finishing wait until the register commands are sent, since
                    // finishing removes this observer.
                    setResult(1)
                    finish()
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // The receiver stays registered until the activity is destroyed, so status broadcasts
        // arriving during finish are still handled.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
    }

}
