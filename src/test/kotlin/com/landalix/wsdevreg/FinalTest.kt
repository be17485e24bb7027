package com.landalix.wsdevreg

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.landalix.wsdevreg.backendcomm.Comm
import com.landalix.wsdevreg.database.CentralUnitEntity
import com.landalix.wsdevreg.database.SlaveEntity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.BackendServer

@RunWith(RobolectricTestRunner::class)
class FinalTest {
    private lateinit var backend: BackendServer

    @Before
    fun setUp() {
        Host.freshProcess()
        backend = Host.backend()
        Host.createDatabase()
        store("Cellar")
        Host.db { it.slaveDao().insertSlave(SlaveEntity(17, "Hall", "1")) }
    }

    @After
    fun tearDown() = backend.stop()

    private fun store(name: String, id: String = "1234567") =
            Host.db { it.centralUnitDao().create(CentralUnitEntity("2", false, id, name, 55.5, 12.5)) }

    private fun string(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    /** Opens the screen and waits until it offers Close; gives the status it shows. */
    private fun outcome(screen: Class<out RegisterActivity>): String {
        val activity = Robolectric.buildActivity(screen).setup().get()
        val close = activity.findViewById<Button>(R.id.btnClose)
        Host.settle { close.visibility == View.VISIBLE }
        close.performClick()
        assertTrue(activity.isFinishing)
        return activity.findViewById<TextView>(R.id.txtStatus).text.toString()
    }

    @Test
    fun registerUploadsTheStoredUnitAndItsSensors() {
        assertEquals(string(R.string.f_registered), outcome(RegisterActivity::class.java))
        val unit = Comm.instance.getDevice("1234567")
        assertEquals("Cellar", unit.cu!!.deviceName)
        assertEquals(listOf(com.landalix.wsdevreg.backendcomm.Slave(17, "Hall", "1")), unit.cu!!.sensors)
    }

    @Test
    fun registerRefusesAnInvalidNameAndReportsOtherErrors() {
        store(" ")
        assertEquals(string(R.string.f_error_invalid_name), outcome(RegisterActivity::class.java))
        store("x".repeat(31))
        assertEquals(string(R.string.f_error_invalid_name), outcome(RegisterActivity::class.java))
        backend.stop()
        store("Cellar")
        assertEquals(string(R.string.f_error), outcome(RegisterActivity::class.java))
        Host.db { it.centralUnitDao().clearTable() }
        assertEquals(string(R.string.f_error), outcome(RegisterActivity::class.java))
    }

    @Test
    fun archiveSendsTheStoredUnitAndReportsTheOutcome() {
        assertEquals(string(R.string.f_archived), outcome(ArchiveActivity::class.java))
        assertEquals(2, Comm.instance.getDevice("1234567").status)
        assertEquals(string(R.string.f_error), outcome(ArchiveActivity::class.java))
    }
}
