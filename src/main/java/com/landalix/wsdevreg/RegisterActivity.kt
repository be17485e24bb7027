/*
 * Runs one background registration: it reads the stored central unit and all its slaves from the
 * database, turns them into upload objects, sends them through Comm, and shows the outcome as a
 * status text before revealing the close button. upload and doneText are open so a subclass can
 * change the backend call and success text while reusing the rest of the flow.
 */
package com.landalix.wsdevreg

import android.annotation.SuppressLint
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.widget.ContentLoadingProgressBar
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.landalix.wsdevreg.backendcomm.CentralUnit
import com.landalix.wsdevreg.backendcomm.Comm
import com.landalix.wsdevreg.backendcomm.Slave
import com.landalix.wsdevreg.database.CentralUnitEntity
import com.landalix.wsdevreg.database.DatabaseCreator
import com.landalix.wsdevreg.database.SlaveEntity

open class RegisterActivity : AppCompatActivity(), RegisterView {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_final)

        findViewById<Button>(R.id.btnClose).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                closeApp()
            }
        })
        // Registration starts as soon as the screen is created, and no arguments are passed to the
        // task.
        Register().execute()
    }


    @SuppressLint("StaticFieldLeak")
    inner class Register: AsyncTask<String, Void, Int>() {
        override fun onPreExecute() {
            findViewById<ContentLoadingProgressBar>(R.id.loading).show()
        }

        override fun doInBackground(vararg params: String?): Int {
            // Without a stored central unit nothing is uploaded, and the task returns
            // Comm.NOT_FOUND.
            val centralUnitEntity = DatabaseCreator.wsDatabase.centralUnitDao().getEntity() ?: return Comm.NOT_FOUND
            val slaveEntities = DatabaseCreator.wsDatabase.slaveDao().getAllEntities()
            val centralUnit = makeUploadObjects(centralUnitEntity, slaveEntities)
            return upload(Comm.instance, centralUnit)
        }

        override fun onPostExecute(result: Int?) {
            findViewById<ContentLoadingProgressBar>(R.id.loading).hide()
            println(result)
            // 1: registered, 4: invalid name, anything else: generic error
            when (result) {
                Comm.OK -> findViewById<TextView>(R.id.txtStatus).setText(doneText)
                Comm.INVALID_NAME -> findViewById<TextView>(R.id.txtStatus).setText(R.string.f_error_invalid_name)
                else -> findViewById<TextView>(R.id.txtStatus).setText(R.string.f_error)
            }
            // The close button is shown whatever the result.
            findViewById<Button>(R.id.btnClose).visibility = View.VISIBLE

        }
    }

    /**
     * The backend call this screen makes, and the text it shows when that call succeeds.
     */
    open fun upload(comm: Comm, centralUnit: CentralUnit): Int = comm.registerDevice(centralUnit)

    open val doneText = R.string.f_registered

    fun makeUploadObjects(centralUnitEntity: CentralUnitEntity, slaveEntities: List<SlaveEntity>):
            CentralUnit {
        // Slaves keep the database order, and each copies only id, name and type.
        val slaves = ArrayList<Slave>(slaveEntities.size)
        for (slaveEntity in slaveEntities) {
            slaves.add(Slave(slaveEntity.id, slaveEntity.name, slaveEntity.type))
        }
        return CentralUnit(centralUnitEntity.version, centralUnitEntity.id, centralUnitEntity.name,
                centralUnitEntity.lat, centralUnitEntity.lon, slaves)
    }

    /**
     * Ends the activity, and the close button's listener calls this.
     */
    override fun closeApp() {
        finish()
    }

}
