/*
 * Drives the Bluetooth side of the app in Robolectric against a CentralUnitStub, whose advertise,
 * sendReadings, drop, answers and deployed members feed and inspect the link. setUp gives each
 * test a fresh process and database holding unit 1234567 at version 2 and sensor 5 "Laundry", plus
 * a receiver that records every connection status broadcast. Each test then builds
 * ConnectActivity, BluetoothLeService or AddSlaveActivity by hand and waits with Host.settle until
 * a condition holds. After that it checks the database, the stub and the views on screen.
 */
package com.landalix.wsdevreg

import android.app.Activity
import android.arch.lifecycle.ViewModelProviders
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.landalix.wsdevreg.btle.ACTION_CONNECTION_STATUS
import com.landalix.wsdevreg.btle.ACTION_DEPLOY_STATUS
import com.landalix.wsdevreg.btle.ACTION_REGISTER
import com.landalix.wsdevreg.btle.ADDRESS_EXTRA
import com.landalix.wsdevreg.btle.BluetoothLeService
import com.landalix.wsdevreg.btle.ConnectActivity
import com.landalix.wsdevreg.btle.SD_ERROR
import com.landalix.wsdevreg.btle.SLAVE_ID
import com.landalix.wsdevreg.btle.SLAVE_TYPE
import com.landalix.wsdevreg.btle.STATUS_CONNECTED
import com.landalix.wsdevreg.btle.STATUS_DEPLOYED
import com.landalix.wsdevreg.database.CentralUnitEntity
import com.landalix.wsdevreg.database.SlaveEntity
import com.landalix.wsdevreg.management.ManageActivity
import com.landalix.wsdevreg.management.SensorsFragment
import com.landalix.wsdevreg.viewmodels.CentralUnitViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import stubs.CentralUnitStub
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BluetoothTest {
    /**
     * Uses the same id, 1234567, that store writes as the stored unit's id.
     */
    private val unit = CentralUnitStub("1234567")
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The receiver in setUp appends to this list in arrival order, so tests compare whole
     * sequences such as true, false, true.
     */
    private val statuses = mutableListOf<Boolean>()

    @Before
    fun setUp() {
        // A fresh process and database come before any row is stored, so each test starts with
        // only the unit and sensor 5.
        Host.freshProcess()
        Host.createDatabase()
        // The default version is 2; sensorCodesAreCheckedByUnitVersion calls store again with
        // other versions to change the rules under test.
        store("2")
        Host.db { it.slaveDao().insertSlave(SlaveEntity(5, "Laundry", "1")) }
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                statuses.add(intent.getBooleanExtra(STATUS_CONNECTED, false))
            }
        }, IntentFilter(ACTION_CONNECTION_STATUS))
    }

    private fun store(version: String) =
            Host.db { it.centralUnitDao().create(CentralUnitEntity(version, false, "1234567", "Cellar", 55.5, 12.5)) }

    /**
     * The !! holds because getEntity returns null once the table is empty; call this only while a
     * unit is stored.
     */
    private fun connected() = Host.db { it.centralUnitDao().getEntity() }!!.connected

    private fun string(id: Int) = app.getString(id)

    /** What ConnectActivity does once it found the unit: the service links to it. */
    private fun link() = Robolectric.buildService(BluetoothLeService::class.java,
            Intent().putExtra(ADDRESS_EXTRA, unit.address)).create().startCommand(0, 1).also {
        // Waits until the stored unit is marked connected, so callers start with a live link.
        Host.settle<Boolean> { connected() }
    }

    private fun connect(): ActivityController<ConnectActivity> {
        val connect = Robolectric.buildActivity(ConnectActivity::class.java,
                Intent().putExtra(ConnectActivity.EXTRA_SENSOR_ID, 9).putExtra(ConnectActivity.EXTRA_SENSOR_TYPE, 2)).setup()
        val scanner = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.bluetoothLeScanner
        // The screen counts as ready once a BLE scan is active or a service start is already
        // queued.
        Host.settle { shadowOf(scanner).activeScans.isNotEmpty() || shadowOf(app).peekNextStartedService() != null }
        return connect
    }

    @Test
    fun connectFindsTheUnitAndRegistersTheStoredAndPendingSensors() {
        unit.advertise()
        val connect = connect()
        // The started service's intent carries the found address. Running that service by hand is
        // what links to the stub.
        val started = Host.settle { shadowOf(app).nextStartedService }
        assertEquals(unit.address, started.getStringExtra(ADDRESS_EXTRA))
        Robolectric.buildService(BluetoothLeService::class.java, started).create().startCommand(0, 1)
        Host.settle { connect.get().isFinishing }
        // Pausing, stopping and destroying the finished screen removes its observers before the
        // checks on the unit.
        connect.pause().stop().destroy() // a finished screen goes, and its observers with it
        // The test expects result 1 for a found and linked unit;
        // connectGivesUpAfterTenSecondsOrWhenTheLinkFails covers results 2 and 3.
        assertEquals(1, shadowOf(connect.get()).resultCode)
        // Both sensors reach the unit: sensor 5 of type 1 from the database, and sensor 9 of type
        // 2 from the intent extras.
        Host.settle { unit.deployed == mapOf(5 to 1, 9 to 2) }
        assertTrue(connected())
    }

    @Test
    fun connectScansOnceTheUserTurnsBluetoothOn() {
        unit.advertise()
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // With Bluetooth off and scanning not always available, the screen has to ask the user, so
        // the test expects an ACTION_REQUEST_ENABLE request.
        shadowOf(adapter).setEnabled(false)
        shadowOf(adapter).setBleScanAlwaysAvailable(false)
        val connect = Robolectric.buildActivity(ConnectActivity::class.java).setup()
        Host.settle { ViewModelProviders.of(connect.get()).get(CentralUnitViewModel::class.java).observableProducts.value }
        shadowOf(adapter).setEnabled(true)
        // returnFrom answers the pending enable request with RESULT_OK, and a service start for
        // the unit's address then follows.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, Host.returnFrom(connect, Activity.RESULT_OK, null).action)
        assertEquals(unit.address, Host.settle { shadowOf(app).nextStartedService }.getStringExtra(ADDRESS_EXTRA))
    }

    @Test
    fun connectGivesUpAfterTenSecondsOrWhenTheLinkFails() {
        val lonely = connect()
        // With nothing advertising, advancing the main looper's clock by ten seconds reaches the
        // give-up point, and the test expects result 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(2, shadowOf(lonely.get()).resultCode)

        val failing = connect()
        // A single false connection status is enough to make the screen finish with result 3.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(ACTION_CONNECTION_STATUS).putExtra(STATUS_CONNECTED, false))
        Host.settle { failing.get().isFinishing }
        assertEquals(3, shadowOf(failing.get()).resultCode)
    }

    @Test
    fun linkMarksTheUnitBringsReadingsAndClosesWhenStopped() {
        unit.advertise()
        val service = link()
        Host.settle { statuses == listOf(true) }
        // The assertion below shows where each value lands: 48 in hum, -3 in tmp and 300 in power,
        // all as strings, with -72 in rssi and 1 in state.
        unit.sendReadings(5, -72, 1, 48, -3, 300)
        // A nonzero updated value separates the row written by the readings from the one inserted
        // in setUp.
        val row = Host.settle { Host.db { it.slaveDao().getSlaveById(5) }?.takeIf { it.updated > 0 } }
        assertEquals(listOf("48", "-3", "300", "-72", "1"), listOf(row.hum, row.tmp, row.power, "${row.rssi}", "${row.state}"))

        // drop ends the link from the unit's side; the stored unit turns disconnected and a false
        // status follows the true one.
        unit.drop()
        Host.settle { !connected() }
        Host.settle { statuses == listOf(true, false) }
        service.destroy()
        // Destroying the service must close the GATT connection.
        assertTrue(shadowOf(unit.gatt!!).isClosed)

        // With no stored unit (the database is wiped at each start) the link still reports.
        Host.db { it.centralUnitDao().clearTable() }
        // A new service with the same address must still broadcast a true status even though the
        // CentralUnit table is empty.
        Robolectric.buildService(BluetoothLeService::class.java, Intent().putExtra(ADDRESS_EXTRA, unit.address)).create().startCommand(0, 1)
        Host.settle { statuses == listOf(true, false, true) }
    }

    /** AddSlaveActivity opens with the stored unit, then its scanner gives [code] back. */
    private fun addSlave(code: String): AddSlaveActivity {
        val add = Robolectric.buildActivity(AddSlaveActivity::class.java).setup()
        Host.settle { ViewModelProviders.of(add.get()).get(CentralUnitViewModel::class.java).observableProducts.value }
        // The returned intent carries the code under the extra "id", as the scanner screen's
        // result would.
        Host.returnFrom(add, Activity.RESULT_OK, Intent().putExtra("id", code))
        // The screen is done once it has either refused the code and finished or filled txtId.
        return add.get().also { added ->
            Host.settle<Boolean> { added.isFinishing || added.findViewById<TextView>(R.id.txtId).text.isNotEmpty() }
        }
    }

    /** The type the sensor is stored with, or null when the code is refused. */
    private fun storedType(code: String) = addSlave(code).let { if (it.isFinishing) null else it.slave.type }

    @Test
    fun sensorCodesAreCheckedByUnitVersion() {
        store("1")
        assertEquals("1", storedType("17"))
        // At version 1 each of these codes is refused. The last one, 5@1, names sensor 5, which is
        // already stored, and the toast checked next is as_sensor_exists.
        for (code in listOf("17@4", "0@1", "256@1", "x@1", "5@1")) assertNull(code, storedType(code))
        assertEquals(string(R.string.as_sensor_exists), ShadowToast.getTextOfLatestToast())
        store("3")
        // At version 3 the test expects type "2" for the plain code 4194306, while the codes on
        // the next line, including the @ form, are refused with as_invalid.
        assertEquals("2", storedType("4194306"))
        for (code in listOf("4194306@2", "1048577", "abc")) assertNull(code, storedType(code))
        assertEquals(string(R.string.as_invalid), ShadowToast.getTextOfLatestToast())
        store("4")
        // At version 4 the expected stored type for this code becomes "6".
        assertEquals("6", storedType("6291462"))
        assertNull(storedType("7340033"))
    }

    @Test
    fun addingASensorDeploysItShowsReadingsAndCancelRemovesIt() {
        unit.advertise()
        link()
        val add = addSlave("17@1")
        // The name prompt is a NameDialogFragment, and its field is found through
        // android.R.id.edit.
        val dialog = Host.settle { add.dialog?.dialog } as AlertDialog
        dialog.findViewById<EditText>(android.R.id.edit)!!.setText("Kitchen")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The panel appears once deployment has gone through; the unit then holds sensor 17 with
        // type 1, as 17@1 asked.
        Host.settle { add.findViewById<View>(R.id.layHumTmp).visibility == View.VISIBLE }
        assertEquals(mapOf(17 to 1), unit.deployed)
        assertEquals(string(R.string.su_type_IMS), add.findViewById<TextView>(R.id.txtType).text)
        // The name entered in the dialog is saved in sensor 17's row.
        Host.settle { Host.db { it.slaveDao().getSlaveById(17) }?.name == "Kitchen" }

        unit.sendReadings(17, -40, 0, 45, 21, 0)
        // Humidity 45 and temperature 21 are shown with their units, and the test expects rssi -40
        // to read as excellent signal.
        Host.settle { add.findViewById<TextView>(R.id.txtHum).text == "45 %RH" }
        assertEquals("21°C", add.findViewById<TextView>(R.id.txtTmp).text)
        assertEquals(string(R.string.su_signal_excellent), add.findViewById<TextView>(R.id.txtSignal).text)

        // Cancel both removes sensor 17 from the unit and deletes its row.
        add.findViewById<Button>(R.id.btnCancel).performClick()
        Host.settle { add.isFinishing && unit.deployed.isEmpty() }
        assertNull(Host.db { it.slaveDao().getSlaveById(17) })
    }

    @Test
    fun deployStatusBranches() {
        unit.advertise()
        link()
        val relay = addSlave("18@2")
        // For type 2 the test expects the state and energy panel with the current-power label. The
        // type 3 code that follows gives the humidity and temperature panel with the energy label.
        Host.settle { relay.findViewById<View>(R.id.layStateEnergy).visibility == View.VISIBLE }
        assertEquals(string(R.string.as_power_current), relay.findViewById<TextView>(R.id.txtPowerLabel).text)
        val both = addSlave("19@3")
        Host.settle { both.findViewById<View>(R.id.layHumTmp).visibility == View.VISIBLE }
        assertEquals(string(R.string.as_power_energy), both.findViewById<TextView>(R.id.txtPowerLabel).text)
        // A bare SD_ERROR deploy status broadcast is enough to raise the as_deploy_error toast.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(ACTION_DEPLOY_STATUS).putExtra(STATUS_DEPLOYED, SD_ERROR))
        Host.settle { ShadowToast.getTextOfLatestToast() == string(R.string.as_deploy_error) }

        // Once the stub stops answering, ten seconds of silence make the screen show
        // as_deploy_error and hide layMonitor.
        unit.answers = false
        val silent = addSlave("20@1")
        Host.settle { unit.deployed.size == 2 && silent.slave.id == 20 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(string(R.string.as_deploy_error), silent.findViewById<TextView>(R.id.txtNoMonitor).text)
        assertEquals(View.GONE, silent.findViewById<View>(R.id.layMonitor).visibility)
    }

    @Test
    fun removingASensorReachesTheUnitAndItsStatusIsLogged() {
        unit.advertise()
        link()
        // Deploys sensor 5 directly through a service command, so the unit holds it without going
        // through AddSlaveActivity.
        BluetoothLeService.sendCommand(app, ACTION_REGISTER, Bundle().apply { putByte(SLAVE_ID, 5); putByte(SLAVE_TYPE, 1) })
        Host.settle { unit.deployed.isNotEmpty() }
        Host.db { it.slaveDao().insertSlave(SlaveEntity(6, "Boiler", "2")) }
        // ManageActivity opens with a dialog that is dismissed first, before the list is used.
        val manage = Robolectric.buildActivity(ManageActivity::class.java).setup().get()
        (Host.settle { ShadowDialog.getLatestDialog() } as AlertDialog).dismiss()
        val list = manage.supportFragmentManager.fragments.filterIsInstance<SensorsFragment>().first()
                .view!!.findViewById<RecyclerView>(R.id.reclist)
        // The list is ordered by id. The first removal takes sensor 5, which is deployed on the
        // unit, and logs success; the second takes sensor 6, which is only stored, and logs that
        // it was not added. Both lines are read under the log tag wsdevreg.
        for ((rows, logged) in listOf(2 to "Slave removed. SUCCESS", 1 to "Slave cannot be removed, it was not added. SUCCESS")) {
            Host.settle { list.childCount == rows }
            list.getChildAt(0).performLongClick()
            (Host.settle { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } } as AlertDialog)
                    .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            Host.settle { ShadowLog.getLogsForTag("wsdevreg").any { it.msg == logged } }
        }
        // After both removals neither the unit nor the Slave table holds any sensor.
        assertTrue(unit.deployed.isEmpty())
        assertTrue(Host.db { it.slaveDao().getAllEntities() }.isEmpty())
    }
}
