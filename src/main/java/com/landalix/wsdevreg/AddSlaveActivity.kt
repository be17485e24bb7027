/*
 * Adds a scanned sensor (a slave) to the local database and, for central units of version "2",
 * deploys it over Bluetooth LE and shows its live readings. onCreate subscribes to the slave and
 * central-unit view models, registers a local receiver for deploy status and opens the QR scanner.
 * The scan result is parsed by central-unit version, checked against the database, inserted under
 * a default name and then offered for renaming. A register command waits up to 10 seconds for a
 * deploy-status broadcast. Cancel and back delete the slave and send a remove command; destroy
 * always sends a zeroed register command and unregisters the receiver.
 */
package com.landalix.wsdevreg

import android.annotation.SuppressLint
import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Toast

import com.landalix.wsdevreg.btle.ACTION_DEPLOY_STATUS
import com.landalix.wsdevreg.btle.ACTION_REGISTER
import com.landalix.wsdevreg.btle.ACTION_REMOVE
import com.landalix.wsdevreg.btle.BluetoothLeService
import com.landalix.wsdevreg.btle.ConnectActivity
import com.landalix.wsdevreg.btle.SD_REGISTERED
import com.landalix.wsdevreg.btle.SD_TEMP_MON
import com.landalix.wsdevreg.btle.SLAVE_ID
import com.landalix.wsdevreg.btle.SLAVE_TYPE
import com.landalix.wsdevreg.btle.STATUS_DEPLOYED
import com.landalix.wsdevreg.database.CentralUnitEntity
import com.landalix.wsdevreg.database.DatabaseCreator
import com.landalix.wsdevreg.database.SlaveEntity
import com.landalix.wsdevreg.qrscan.CodeScanActivity
import com.landalix.wsdevreg.quickfix.GlobalRegisterState
import com.landalix.wsdevreg.viewmodels.CentralUnitViewModel
import com.landalix.wsdevreg.viewmodels.SlaveViewModel

import kotlinx.android.synthetic.main.activity_addslave.*

import java.util.concurrent.atomic.AtomicBoolean

class AddSlaveActivity : AppCompatActivity() {

    /**
     * Holds a blank entity until the central-unit observer fires, so version checks made before
     * then match none of the known versions.
     */
    private var cu: CentralUnitEntity = CentralUnitEntity()
    var dialog: DialogFragment? = null
    /**
     * The single slave being added. It is filled by the scan parsers and shared by the observers,
     * the async tasks and the deploy receiver.
     */
    val slave: SlaveEntity = SlaveEntity()
    /**
     * Bound to the main looper so the timeout runnable may touch views.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posted by registerSlave and removed when a deploy status arrives or the activity is
     * destroyed; if it runs, the deploy is shown as failed.
     */
    val noDeployResultRunnable: Runnable = Runnable {
        L.d("Deploying - no response, exiting")
        loading.hide()
        setUINoMonitorDeployError()
    }

    /**
     * Set once by registerSlave so only one register command is sent per activity, however often
     * the central-unit observer fires.
     */
    private var slaveDeployed = AtomicBoolean(false)

    companion object {
        const val REQUEST_SCAN_QR = 0
        const val REQUEST_CONNECTION = 1

        // Inclusive bounds for the plain numeric ids of the "1"/"2" code format.
        const val MIN_SENSOR_ID = 1
        const val MAX_SENSOR_ID = 255
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_addslave)

        val viewModelSlave = ViewModelProviders.of(this).get(SlaveViewModel::class.java)
        val viewModelCU = ViewModelProviders.of(this).get(CentralUnitViewModel::class.java)

        subscribeUi(viewModelSlave, viewModelCU)

        btnAddSlave.setOnClickListener {
            // Only a connected version "2" unit has a signal to judge. Weaker signals ask for
            // confirmation, using the first word of the quality text. Finishing keeps the slave
            // that is already inserted.
            if (cu.version == "2" && cu.connected) {
                val quality = getSignalQuality(slave.rssi)
                when (quality) {
                    Signal.EXCELLENT, Signal.GOOD -> finish()
                    else -> {
                        showConfirmAddingDialog(this, getString(quality.text).split(" ").first())
                    }
                }

            } else {

                finish()
            }
        }

        btnCancel.setOnClickListener {
            // Deletes the inserted slave and sends a remove command before finishing.
            Cancel().execute(slave)
        }

        btnEditName.setOnClickListener {
            showEditNameDialog(this)
        }

        btnConnect.setOnClickListener {
            loading.show()
            val intent = Intent(this, ConnectActivity::class.java)
            intent.putExtra(ConnectActivity.EXTRA_SENSOR_ID, slave.id)
            // The type is stored as a string, so toInt throws if it is not numeric.
            intent.putExtra(ConnectActivity.EXTRA_SENSOR_TYPE, slave.type.toInt())

            // The result is handled under REQUEST_CONNECTION, where only resultCode 1 counts as
            // connected.
            startActivityForResult(intent, REQUEST_CONNECTION)
        }

        val intentFilter = IntentFilter()
        intentFilter.addAction(ACTION_DEPLOY_STATUS)

        // Registered here and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter)

        val intent = Intent(this, CodeScanActivity::class.java)
        // The scan starts at once, so the slave is normally unknown when the central unit first
        // arrives.
        startActivityForResult(intent, REQUEST_SCAN_QR)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_SCAN_QR -> {
                // If the scanner is left without a result, the whole activity closes.
                if (resultCode == Activity.RESULT_OK) {
                    val scannedCode = data?.getStringExtra("id") ?: ""

                    if (scannedCode.isBlank()) {
                        Toast.makeText(this, R.string.g_error, Toast.LENGTH_LONG).show()
                        finish()
                        return
                    }

                    // "1" and "2" use the "id@type" format. "3" and "4" accept only a plain
                    // number, and "3" remaps types to the older numbering. Any other version,
                    // including an unset one, is rejected.
                    if (cu.version == "1" || cu.version == "2") {
                        checkV1Slave(scannedCode)
                    } else if (cu.version == "3" && !scannedCode.contains("@")) {
                        checkV2Slave(scannedCode, true)
                    } else if (cu.version == "4" && !scannedCode.contains("@")) {
                        checkV2Slave(scannedCode, false)
                    } else {
                        Toast.makeText(this, R.string.as_invalid, Toast.LENGTH_SHORT).show()
                        finish()
                    }
                } else {
                    finish()
                }
            }
            REQUEST_CONNECTION -> {
                // Compares against the literal 1 rather than Activity.RESULT_OK, which is -1.
                if (resultCode == 1) {
                    Toast.makeText(this, R.string.ma_connected, Toast.LENGTH_LONG).show()
                    layoutNoMonitor.visibility = View.GONE
                } else {
                    Toast.makeText(this, R.string.ma_error_connecting, Toast.LENGTH_LONG).show()
                    // Shows the connect button again so the user can retry.
                    setUINoMonitorConnectToIMC()
                }
            }
        }
    }

    private fun checkV1Slave(scannedCode: String) {
        // For example, "17@2" gives id 17 and type "2", and "17" alone defaults to type "1". Parts
        // after the second are ignored.
        val parts = scannedCode.split("@")

        val id = parts.first()
        val type = if (parts.size > 1) parts[1] else "1"

        try {
            // A non-numeric id or type throws here and takes the same invalid-code path as a
            // failed range check.
            val v1Id = Integer.parseInt(id)
            val v1Type = Integer.parseInt(type)

            // "300@1" fails because 300 > MAX_SENSOR_ID, and "5@4" fails on the type, so both end
            // in the invalid toast and finish.
            if (id.isEmpty() ||
                    v1Id > MAX_SENSOR_ID || v1Id < MIN_SENSOR_ID ||
                    type.length != 1 ||
                    (type != "1" && type != "2" && type != "3")) {
                throw NumberFormatException()
            } else {
                slave.id = v1Id
                slave.type = v1Type.toString()

                CheckIfSlaveAlreadyAdded().execute(slave.id)

                GlobalRegisterState().canRegister = true
            }
        } catch (nfe: NumberFormatException) {
            Toast.makeText(this, R.string.as_invalid, Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    private fun checkV2Slave(scannedCode: String, remap: Boolean) {

        // Maps the type bits to the older type numbers, which getTypeNameMK1 names. Types 3 and 5
        // both become 3, and 4 and 6 both become 2.
        val convertType = mapOf(
                2 to 1,
                4 to 2,
                3 to 3,
                5 to 3,
                6 to 2
        )

        try {
            // For example, "2097159" is 2·2^20 + 7, so type is 2. With remap the stored type is
            // "1", and without it the type is "2". The full value, not just the lower bits, is
            // stored as the id.
            val v2Id = Integer.parseInt(scannedCode)
            // The sensor type is stored in the bits above the lowest 20
            val type = v2Id shr 20
            // Zero and negative values and type values outside 2..6 are rejected, such as 7·2^20.
            if (v2Id > 0 && (type == 2 || type == 3 || type == 4 || type == 5 || type == 6)) {
                slave.id = v2Id
                slave.type = if (remap) {
                    convertType[type].toString()
                } else {
                    type.toString()
                }

                CheckIfSlaveAlreadyAdded().execute(slave.id)

                GlobalRegisterState().canRegister = true
            } else {
                throw NumberFormatException()
            }
        } catch (nfe: NumberFormatException) {
            Toast.makeText(this, R.string.as_invalid, Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    private fun showEditNameDialog(context: Context) {
        // The callback runs only when the dialog returns a name, and it keeps the dialog reference
        // so onPause can dismiss it.
        dialog = requestName(
                this,
                R.string.d_edit_slave_name,
                25
        ){

            // A blank entry falls back to the same "s_<id>" default that CheckIfSlaveAlreadyAdded
            // sets.
            val finalName = it.ifBlank {
                "s_${slave.id}"
            }

            slave.name = finalName
            txtName.text = finalName
            // Inserts the same slave again with the new name.
            InsertSlave().execute(slave)
            dialog = null
        }
    }

    @SuppressLint("SetTextI18n")
    private fun subscribeUi(viewModelSlave: SlaveViewModel, viewModelCU: CentralUnitViewModel) {
        viewModelSlave.observableProducts.observe(this, Observer { devices ->
            if (devices != null) {
                L.d("Here goes subscribe!")
                L.d(devices.toString())

                // Only the entry with the scanned id updates the screen. Its rssi is kept for the
                // signal check in the add button.
                devices.forEach { entity ->
                    if (entity.id == slave.id) {
                        slave.rssi = entity.rssi
                        // Type "2" shows current units and type "3" energy units. Any other type
                        // updates only the signal row.
                        when(entity.type) {
                            "1" -> {
                                txtHum.text = "${entity.hum} ${getString(R.string.g_units_hum)}"
                                txtTmp.text = "${entity.tmp}${getString(R.string.g_units_tmp)}"
                            }
                            "2" -> {
                                txtState.text = when(entity.state) {
                                    0 -> "OFF"
                                    1 -> "ON"
                                    else -> "--"
                                }
                                txtPower.text = "${entity.power} ${getString(R.string.g_units_pow_cur)}"
                            }

                            "3" -> {
                                txtHum.text = "${entity.hum} ${getString(R.string.g_units_hum)}"
                                txtTmp.text = "${entity.tmp}${getString(R.string.g_units_tmp)}"
                                txtState.text = when(entity.state) {
                                    0 -> "OFF"
                                    1 -> "ON"
                                    else -> "--"
                                }
                                txtPower.text = "${entity.power} ${getString(R.string.g_units_pow_en)}"
                            }
                        }

                        val signal = getSignalQuality(entity.rssi)
                        txtSignal.text = getString(signal.text)
                        imgSignal.setImageDrawable(getDrawable(signal.drawable))
                    }
                }
            }
        })

        // Any version other than "2" needs no deploy, so the loading indicator is simply hidden.
        viewModelCU.observableProducts.observe(this, Observer { cu ->
            if (cu != null) {
                this.cu = cu

                if (cu.version == "2") {
                    if (cu.connected) {
                        // Does nothing if the scan has not yet set a type.
                        // CheckIfSlaveAlreadyAdded calls registerSlave once the slave is known.
                        registerSlave()
                    } else {
                        setUINoMonitorConnectToIMC()
                    }
                } else {
                    loading.hide()
                }
            }
        })
    }

    /**
     * The central unit usually arrives before the scanner returns a slave, so the scan result
     * calls this again once the slave is known.
     */
    private fun registerSlave() {
        // The type check comes first, so the flag is not consumed while no slave is known yet.
        if (slave.type.isNotEmpty() && !slaveDeployed.getAndSet(true)) {
            val bundle = Bundle()
            // toByte keeps the low 8 bits, so ids 128..255 are sent as negative bytes with the
            // same bit pattern.
            bundle.putByte(SLAVE_ID, slave.id.toByte())
            bundle.putByte(SLAVE_TYPE, slave.type.toByte())
            BluetoothLeService.sendCommand(this, ACTION_REGISTER, bundle)

            // The timeout is 10 seconds. The receiver cancels it when any deploy status arrives.
            handler.postDelayed(noDeployResultRunnable, 10000)
        }
    }

    private fun showConfirmAddingDialog(context: Context, signal: String) {
        val alert = android.support.v7.app.AlertDialog.Builder(context)
        // The negative button only closes the dialog, leaving the user on this screen.
        alert.setMessage(context.getString(R.string.d_add_slave, signal))
                .setPositiveButton(R.string.d_add) { _, _ ->
                    finish()
                }.setNegativeButton(R.string.d_cancel) { _, _ ->

                }
        alert.create().show()
    }

    /**
     * Used when a version "2" unit is not connected or a connection attempt fails; the connect
     * button offers a retry.
     */
    private fun setUINoMonitorConnectToIMC() {
        loading.hide()
        layMonitor.visibility = View.GONE
        layoutNoMonitor.visibility = View.VISIBLE
        txtNoMonitor.text = getString(R.string.as_not_available)
        btnConnect.visibility = View.VISIBLE
    }

    /**
     * Unlike the connect state, this hides the connect button because the failure is in the deploy
     * itself.
     */
    private fun setUINoMonitorDeployError() {
        loading.hide()
        layMonitor.visibility = View.GONE
        layoutNoMonitor.visibility = View.VISIBLE
        txtNoMonitor.text = getString(R.string.as_deploy_error)
        btnConnect.visibility = View.GONE
    }

    private val broadcastReceiver = object : BroadcastReceiver(){
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                L.d("Intent action: ${intent.action}")
                when (intent.action) {
                    ACTION_DEPLOY_STATUS -> {
                        handler.removeCallbacks(noDeployResultRunnable)
                        loading.hide()
                        // A missing extra reads as 0, which ends in the error branch unless 0
                        // equals one of the expected statuses.
                        val deployed = intent.getIntExtra(STATUS_DEPLOYED, 0)
                        // Each type expects its own status: type "1" needs SD_REGISTERED, and
                        // types "2" and "3" need SD_TEMP_MON. Any other pairing is treated as a
                        // deploy error.
                        when {
                            (deployed == SD_REGISTERED && slave.type == "1") -> {
                                layoutNoMonitor.visibility = View.GONE
                                layMonitor.visibility = View.VISIBLE
                                layHumTmp.visibility = View.VISIBLE
                            }
                            (deployed == SD_TEMP_MON && slave.type == "2") -> {
                                layoutNoMonitor.visibility = View.GONE
                                layMonitor.visibility = View.VISIBLE
                                layStateEnergy.visibility = View.VISIBLE
                                txtPowerLabel.text = getString(R.string.as_power_current)
                            }
                            (deployed == SD_TEMP_MON && slave.type == "3") -> {
                                layoutNoMonitor.visibility = View.GONE
                                layMonitor.visibility = View.VISIBLE
                                layHumTmp.visibility = View.VISIBLE
                                layStateEnergy.visibility = View.VISIBLE
                                txtPowerLabel.text = getString(R.string.as_power_energy)
                            }
                            else -> {
                                L.d("Error occurred, sensor: ${slave.type}, status: $deployed")
                                Toast.makeText(this@AddSlaveActivity, R.string.as_deploy_error, Toast.LENGTH_SHORT).show()
                                setUINoMonitorDeployError()
                            }
                        }
                    }
                    else -> {}
                }
            }
        }
    }

    override fun onBackPressed() {
        // Cancel runs asynchronously while super finishes at once, so the delete and the remove
        // command complete after the activity has begun finishing.
        Cancel().execute(slave)
        super.onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        // dismissAllowingStateLoss avoids the exception a plain dismiss throws after the state is
        // saved. The name dialog is therefore not restored, and the default name remains.
        dialog?.dismissAllowingStateLoss()
        dialog = null
    }

    /**
     * A registerslave command with id and type 0 is sent on every destroy, whether or not a slave
     * was deployed. The receiver is unregistered here to pair with the registration in onCreate,
     * and a pending deploy timeout is dropped.
     */
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacks(noDeployResultRunnable)
        val bundle = Bundle()
        bundle.putByte(SLAVE_ID, 0)
        bundle.putByte(SLAVE_TYPE, 0)
        BluetoothLeService.sendCommand(this, ACTION_REGISTER, bundle)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
    }

    @SuppressLint("StaticFieldLeak")
    inner class CheckIfSlaveAlreadyAdded : AsyncTask<Int, Unit, SlaveEntity?>() {
        /**
         * A null id yields null, which onPostExecute treats as a new slave.
         */
        override fun doInBackground(vararg slaves: Int?): SlaveEntity? {
            return slaves[0]?.let { DatabaseCreator.wsDatabase.slaveDao().getSlaveById(it) }
        }

        override fun onPostExecute(slaveEntity: SlaveEntity?) {
            // An existing id closes the activity without deleting anything, so the stored slave is
            // left untouched.
            if (slaveEntity != null) {
                Toast.makeText(this@AddSlaveActivity, R.string.as_sensor_exists, Toast.LENGTH_LONG).show()
                finish()
            } else {
                txtId.text = slave.id.toString()

                // Versions "1" to "3" use the older type numbers, which "3" gets through the remap
                // in checkV2Slave. Version "4" and any other value use MK2 names.
                val supportedVersions = setOf("1", "2", "3")

                if (supportedVersions.contains(cu.version)) {
                    txtType.text = getTypeNameMK1(this@AddSlaveActivity, slave.type)
                } else {
                    txtType.text = getTypeNameMK2(this@AddSlaveActivity, slave.type)
                }

                slave.name = "s_${slave.id}"
                txtName.text = slave.name

                // The default name is inserted first, so the slave exists even if the rename
                // dialog is dismissed.
                InsertSlave().execute(slave)
                // Covers the case where the connected central unit arrived before the scan result.
                if (cu.version == "2" && cu.connected) registerSlave()
                showEditNameDialog(this@AddSlaveActivity)
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    inner class InsertSlave : AsyncTask<SlaveEntity, Unit, Unit>() {
        override fun doInBackground(vararg slaves: SlaveEntity) {
            // Runs off the main thread; any exception thrown here is not caught.
            DatabaseCreator.wsDatabase.slaveDao().insertSlave(slaves[0])
        }
    }

    @SuppressLint("StaticFieldLeak")
    inner class Cancel : AsyncTask<SlaveEntity, Unit, SlaveEntity>() {
        override fun doInBackground(vararg slaves: SlaveEntity): SlaveEntity {
            DatabaseCreator.wsDatabase.slaveDao().deleteSlave(slaves[0])
            return slaves[0]
        }

        /**
         * Runs on the main thread after the delete and sends only the id with the remove command.
         * The id is truncated to its low 8 bits by toByte.
         */
        override fun onPostExecute(s: SlaveEntity) {
            val bundle = Bundle()
            bundle.putByte(SLAVE_ID, s.id.toByte())
            BluetoothLeService.sendCommand(this@AddSlaveActivity, ACTION_REMOVE, bundle)

            finish()
        }
    }
}
