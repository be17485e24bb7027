package com.landalix.wsdevreg

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.landalix.wsdevreg.management.ManageActivity
import com.landalix.wsdevreg.qrscan.CodeScanActivity
import com.landalix.wsdevreg.quickfix.GlobalRegisterState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubs.BackendServer

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private lateinit var backend: BackendServer
    private lateinit var start: ActivityController<StartActivity>

    @Before
    fun setUp() {
        Host.freshProcess()
        backend = Host.backend()
        Host.createDatabase()
        start = Robolectric.buildActivity(StartActivity::class.java).setup()
        shadowOf(start.get()).nextStartedActivityForResult    // the permission request
        shadowOf(start.get()).nextStartedActivity
    }

    @After
    fun tearDown() = backend.stop()

    private fun text(id: Int) = start.get().findViewById<TextView>(id).text.toString()

    private fun string(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    /** Scan, and the scanner hands back [code]; waits for the lookup when one starts. */
    private fun scan(code: String) {
        start.get().findViewById<Button>(R.id.btnScan).performClick()
        val scanner = Host.returnFrom(start, Activity.RESULT_OK, Intent().putExtra("id", code))
        assertEquals(CodeScanActivity::class.java.name, scanner.component!!.className)
        Host.settle { text(R.id.txtInstruc) != string(R.string.s_resolving) }
    }

    @Test
    fun knownUnitIsResolvedAndNextStoresItUnderTheTypedName() {
        assertEquals("android.permission.CAMERA", shadowOf(start.get()).lastRequestedPermission.requestedPermissions[0])
        scan("1234567@2")
        assertEquals(string(R.string.s_resolved), text(R.id.txtInstruc))
        assertEquals("Basement", text(R.id.txtCuName))
        assertTrue(GlobalRegisterState().canRegister)

        start.get().findViewById<TextView>(R.id.txtCuName).text = "Cellar"
        start.get().findViewById<Button>(R.id.btnNext).performClick()
        val manage = Host.settle { shadowOf(start.get()).nextStartedActivity }
        assertEquals(ManageActivity::class.java.name, manage.component!!.className)
        val unit = Host.db { it.centralUnitDao().getEntity() }!!
        assertEquals(listOf("2", "1234567", "Cellar"), listOf(unit.version, unit.id, unit.name))
        assertEquals(listOf("5 Laundry 1", "6 Boiler 2"), Host.db { it.slaveDao().getAllEntities() }.map { "${it.id} ${it.name} ${it.type}" })
    }

    @Test
    fun unknownUnitIsNewAndABareNumberIsVersion4() {
        scan("1048576")
        assertEquals(string(R.string.s_new_id), text(R.id.txtInstruc))
        assertEquals(string(R.string.g_new_decive), text(R.id.txtCuName))
        assertFalse(GlobalRegisterState().canRegister)
        start.get().findViewById<Button>(R.id.btnNext).performClick()
        Host.settle { shadowOf(start.get()).nextStartedActivity }
        assertEquals("4", Host.db { it.centralUnitDao().getEntity() }!!.version)
    }

    @Test
    fun malformedCodesAreRefused() {
        for (code in listOf("12@2", "abc", "1234567@3", "2097152", "1048575")) {
            scan(code)
            assertEquals(code, string(R.string.s_invalid_id), ShadowToast.getTextOfLatestToast())
            assertEquals(View.GONE, start.get().findViewById<View>(R.id.btnNext).visibility)
            ShadowToast.reset()
        }
    }

    @Test
    fun unreachableBackendIsACommunicationError() {
        backend.stop()
        scan("1234567@1")
        Host.settle { ShadowToast.getTextOfLatestToast() }
        assertEquals(string(R.string.s_comm_error), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, start.get().findViewById<View>(R.id.btnNext).visibility)
    }
}
