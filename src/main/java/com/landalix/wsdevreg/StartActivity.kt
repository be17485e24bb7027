/*
 * Lets the user scan a device code, checks it, looks the device up through Comm on a background
 * task, and shows the result. Clicks go to StartPresenterImpl, which calls back into
 * startScanActivity or startManageActivity on this activity. A scan opens CodeScanActivity. Its
 * result is split into lastScannedId and lastScannedVersion, and RetrieveCUData then fills
 * centralUnit. Only after that can Next save the unit and its sensors with InsertCU and open
 * ManageActivity. Camera permission is requested at creation, and refusing it closes the activity.
 */
package com.landalix.wsdevreg

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Bundle
import android.support.constraint.ConstraintSet
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Toast

import com.landalix.wsdevreg.backendcomm.CentralUnit
import com.landalix.wsdevreg.backendcomm.CentralUnitHolder
import com.landalix.wsdevreg.backendcomm.Comm
import com.landalix.wsdevreg.database.CentralUnitEntity
import com.landalix.wsdevreg.database.DatabaseCreator
import com.landalix.wsdevreg.database.SlaveEntity
import com.landalix.wsdevreg.management.ManageActivity
import com.landalix.wsdevreg.qrscan.CodeScanActivity
import com.landalix.wsdevreg.quickfix.GlobalRegisterState

import kotlinx.android.synthetic.main.activity_start.*

class StartActivity : AppCompatActivity(), ConnectView {

    // Receives this activity in onCreate before any click listener is attached.
    private val presenter: StartPresenter = StartPresenterImpl()

    // Set by processScannedCode and read by RetrieveCUData when the backend does not know the
    // device.
    private var lastScannedId: String = ""
    private var lastScannedVersion: String = ""
    // Null until a lookup succeeds; startManageActivity does nothing while it is null.
    private var centralUnit: CentralUnit? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start)
        presenter.onBind(this)

        btnNext.setOnClickListener { presenter.onNextButtonClick() }
        btnScan.setOnClickListener { presenter.onScanButtonClick() }

        // The whole permission set is requested only when camera access is missing.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission()
        }
    }

    // Accepts either "id@version", where id is seven digits and version is 1 or 2, or a bare
    // number from 1048576 to 2097151, which gets version 4. For example, "1234567@2" gives id
    // 1234567 and version 2, and "1234567" alone also passes, with version 4. Any failure resets
    // the screen and shows a toast.
    private fun processScannedCode(code: String) {
        val newCode = code.split("@")
        try {
            lastScannedId = newCode[0]
            // Parsed only to reject non-numeric ids; the value is discarded.
            lastScannedId.toInt()
            if (code.contains("@")) {
                // Parts after a second '@' are ignored, and "1234567@" yields an empty version,
                // which is rejected.
                lastScannedVersion = newCode[1]
                if (lastScannedId.length != 7 || (lastScannedVersion != "1" && lastScannedVersion != "2")) throw NumberFormatException()
            } else {
                // Parses the whole code, which equals newCode[0] here because it has no '@'.
                val numericId = code.toInt()
                if (numericId !in 0x100000..0x1FFFFF) throw NumberFormatException()
                lastScannedVersion = "4"
            }

            // The lookup runs off the main thread, and its result arrives in onPostExecute.
            RetrieveCUData().execute(lastScannedId)
        } catch (e: NumberFormatException) {
            Toast.makeText(this, R.string.s_invalid_id, Toast.LENGTH_SHORT).show()
            txtInstruc.setText(R.string.s_start_instr)
            updateUIAfterScan(false)
        }
    }

    override fun startManageActivity() {
        // The name typed by the user replaces the looked-up name before saving.
        centralUnit?.let {
            it.deviceName = txtCuName.text.toString()
            InsertCU().execute(it)
        }
    }

    override fun startScanActivity() {
        updateUIBeforeScan()
        // onActivityResult does not check request code 1; only the result code and data matter.
        startActivityForResult(Intent(this, CodeScanActivity::class.java), 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK && data != null) {
            val result = data.getStringExtra("id")
            // A blank id closes this screen instead of returning to the start state.
            if (result.isBlank()) {
                Toast.makeText(this, R.string.g_error, Toast.LENGTH_LONG).show()
                finish()
                return
            }
            processScannedCode(result)
        } else {
            // Cancelled scans bring back the scan button hidden by updateUIBeforeScan.
            updateUIAfterScan(false)
        }
    }

    private fun updateUIBeforeScan() {
        // Hides all controls while the scanner is open. The horizontal constraints are cleared so
        // that either layout in updateUIAfterScan can reattach them.
        layInfo.visibility = View.INVISIBLE
        btnNext.visibility = View.GONE
        btnScan.visibility = View.GONE

        ConstraintSet().apply {
            clone(constraintLayout)
            clear(R.id.btnScan, ConstraintSet.LEFT)
            clear(R.id.btnScan, ConstraintSet.RIGHT)
            clear(R.id.btnNext, ConstraintSet.LEFT)
            clear(R.id.btnNext, ConstraintSet.RIGHT)
        }.applyTo(constraintLayout)
    }

    private fun updateUIAfterScan(isScanSuccessful: Boolean) {
        if (isScanSuccessful) {
            // centralUnit was just set by RetrieveCUData, so these fields show either the
            // looked-up unit or the placeholder.
            this.txtCuId.text = centralUnit?.deviceId
            this.txtCuName.text = centralUnit?.deviceName
            layInfo.visibility = View.VISIBLE

            ConstraintSet().apply {
                clone(constraintLayout)
                // Puts Scan at the left edge and Next at the right, side by side.
                connect(R.id.btnScan, ConstraintSet.LEFT, R.id.constraintLayout, ConstraintSet.LEFT)
                connect(R.id.btnNext, ConstraintSet.RIGHT, R.id.constraintLayout, ConstraintSet.RIGHT)
            }.applyTo(constraintLayout)

            btnScan.visibility = View.VISIBLE
            btnNext.visibility = View.VISIBLE
        } else {
            txtInstruc.setText(R.string.s_start_instr)

            // Switch back to orig
            ConstraintSet().apply {
                clone(constraintLayout)
                // Only Scan returns, and Next stays gone because there is no unit to save.
                connect(R.id.btnScan, ConstraintSet.RIGHT, R.id.constraintLayout, ConstraintSet.RIGHT)
            }.applyTo(constraintLayout)

            btnScan.visibility = View.VISIBLE
        }
    }

    @SuppressLint("StaticFieldLeak")
    inner class RetrieveCUData : AsyncTask<String, Unit, CentralUnitHolder>() {

        override fun onPreExecute() {
            loading.show()
            txtInstruc.setText(R.string.s_resolving)
        }

        /**
         * Runs on a worker thread, and only the first id passed to execute is looked up.
         */
        override fun doInBackground(vararg params: String): CentralUnitHolder = Comm.instance.getDevice(params[0])

        override fun onPostExecute(result: CentralUnitHolder) {
            loading.hide()

            // 1: known device, 2: new device, 3: communication error
            when (result.status) {
                Comm.OK -> {
                    centralUnit = result.cu
                    txtInstruc.setText(R.string.s_resolved)
                    // Only known devices set this flag; new devices skip it.
                    GlobalRegisterState().setCanRegister(true)
                    updateUIAfterScan(true)
                }
                Comm.NOT_FOUND -> {
                    txtInstruc.setText(R.string.s_new_id)
                    // A new device gets a placeholder name, zero coordinates and no sensors, and
                    // its version falls back to 1 if none was parsed.
                    centralUnit = CentralUnit(if (lastScannedVersion == "") "1" else lastScannedVersion, lastScannedId, getString(R.string.g_new_decive), 0.0, 0.0, listOf())
                    updateUIAfterScan(true)
                }
                Comm.COMM_ERROR -> {
                    Toast.makeText(this@StartActivity, R.string.s_comm_error, Toast.LENGTH_LONG).show()
                    updateUIAfterScan(false)
                }
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    inner class InsertCU : AsyncTask<CentralUnit, Unit, Unit>() {

        override fun doInBackground(vararg params: CentralUnit) {
            val cu = params[0]
            // The unit row is written before its sensors, and the boolean is stored as false for
            // every unit inserted here.
            DatabaseCreator.wsDatabase.centralUnitDao().create(CentralUnitEntity(cu.version, false, cu.deviceId, cu.deviceName, cu.lat, cu.lon))
            cu.sensors.forEach { DatabaseCreator.wsDatabase.slaveDao().insertSlave(SlaveEntity(it.id, it.nodeName, it.type)) }
        }

        override fun onPostExecute(result: Unit?) {
            // Runs after both inserts, so ManageActivity opens with the data already stored, and
            // finish removes this screen from the back stack.
            startActivity(Intent(this@StartActivity, ManageActivity::class.java))
            finish()
        }
    }

    private fun requestCameraPermission() {
        // onRequestPermissionsResult does not check request code 2.
        val permissionsList = arrayOf(Manifest.permission.CAMERA, Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.LOCATION_HARDWARE)
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissionsList, 2)
        } else {
            ActivityCompat.requestPermissions(this, permissionsList, 2)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only the first entry, the camera permission, decides the outcome; denying it closes the
        // activity even if the others were granted.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            return
        } else {
            finish()
        }
    }
}
