package com.landalix.wsdevreg

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.location.Location
import android.net.Uri
import android.support.design.widget.TabLayout
import android.support.v7.app.AlertDialog
import android.support.v7.view.menu.MenuBuilder
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Switch
import android.widget.TextView
import com.landalix.wsdevreg.btle.ConnectActivity
import com.landalix.wsdevreg.database.CentralUnitEntity
import com.landalix.wsdevreg.database.SlaveEntity
import com.landalix.wsdevreg.management.CentralUnitFragment
import com.landalix.wsdevreg.management.ManageActivity
import com.landalix.wsdevreg.management.SensorsFragment
import com.landalix.wsdevreg.quickfix.GlobalRegisterState
import com.squareup.picasso.Downloader
import com.squareup.picasso.Picasso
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
import org.robolectric.shadows.ShadowToast
import java.io.IOException
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class ManageTest {
    private lateinit var manage: ActivityController<ManageActivity>

    companion object {
        /** The static maps Picasso was asked for; none is fetched. */
        val maps: MutableList<Uri> = Collections.synchronizedList(mutableListOf())
    }

    @Before
    fun setUp() {
        Host.freshProcess()
        Host.createDatabase()
        store(CentralUnitEntity("2", false, "1234567", "Cellar", 55.5, 12.5))
        Host.db {
            it.slaveDao().insertSlave(SlaveEntity(5, "Laundry", "1"))
            it.slaveDao().insertSlave(SlaveEntity(6, "Boiler", "2"))
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION")
        manage = Robolectric.buildActivity(ManageActivity::class.java).setup()
        Host.settle { latestDialog() }
    }

    private fun store(unit: CentralUnitEntity) = Host.db { it.centralUnitDao().create(unit) }

    private fun string(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    private fun latestDialog(): AlertDialog? = (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing }

    private fun answer(dialog: Dialog?, button: Int) {
        (dialog as AlertDialog).getButton(button).performClick()
        Host.settle { true }
    }

    private fun connectEntry() = MenuBuilder(manage.get()).also { manage.get().onCreateOptionsMenu(it) }.findItem(1)

    private inline fun <reified F> fragment(): F = manage.get().supportFragmentManager.fragments.filterIsInstance<F>().first()

    @Test
    fun manageShowsBothTabsAndOffersToConnectAVersion2Unit() {
        val tabs = manage.get().findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf(string(R.string.t_unit), string(R.string.t_sensors)), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        assertEquals(2, manage.get().supportFragmentManager.fragments.size)
        assertEquals(string(R.string.m_connect), connectEntry().title)

        answer(latestDialog(), DialogInterface.BUTTON_POSITIVE)
        val connect = Host.returnFrom(manage, 2, null)
        assertEquals(ConnectActivity::class.java.name, connect.component!!.className)
        assertEquals(string(R.string.ma_could_not_find), ShadowToast.getTextOfLatestToast())

        store(CentralUnitEntity("2", true, "1234567", "Cellar", 55.5, 12.5))
        Host.settle { connectEntry() == null }
        store(CentralUnitEntity("2", false, "1234567", "Cellar", 55.5, 12.5))
        val reconnect = Host.settle { latestDialog() }
        assertEquals(string(R.string.d_appinfo_reconnect), reconnect.findViewById<TextView>(android.R.id.message)!!.text.toString())
        answer(reconnect, DialogInterface.BUTTON_POSITIVE)
        assertEquals(ConnectActivity::class.java.name, Host.returnFrom(manage, 1, null).component!!.className)
        assertEquals(string(R.string.ma_connected), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun unitTabRenamesStoresLocationsAndFlipsToTheOriginal() {
        try {
            Picasso.setSingletonInstance(Picasso.Builder(RuntimeEnvironment.getApplication()).downloader(object : Downloader {
                override fun load(uri: Uri, networkPolicy: Int): Downloader.Response = throw IOException(uri.toString().also { maps.add(uri) })
                override fun shutdown() {}
            }).build())
        } catch (alreadySet: IllegalStateException) {
        }
        answer(latestDialog(), DialogInterface.BUTTON_NEGATIVE)
        val unitTab = fragment<CentralUnitFragment>()
        val view = unitTab.view!!
        assertEquals("1234567", view.findViewById<TextView>(R.id.txtCuId).text.toString())

        view.findViewById<ImageButton>(R.id.btnEditName).performClick()
        Host.settle { unitTab.dialog?.dialog }.findViewById<EditText>(android.R.id.edit).setText("x".repeat(40))
        answer(unitTab.dialog!!.dialog, DialogInterface.BUTTON_POSITIVE)
        Host.settle { Host.db { it.centralUnitDao().getEntity() }?.name == "x".repeat(30) }
        view.findViewById<ImageButton>(R.id.btnEditName).performClick()
        Host.settle { unitTab.dialog?.dialog }.findViewById<EditText>(android.R.id.edit).setText(" ")
        answer(unitTab.dialog!!.dialog, DialogInterface.BUTTON_POSITIVE)
        Host.settle { view.findViewById<TextView>(R.id.txtCuName).text.toString() == "imc_1234567" }

        fun fix(provider: String, lat: Double, accuracy: Float, time: Long) = Location(provider).apply {
            latitude = lat; longitude = 10.0; this.accuracy = accuracy; this.time = time
        }
        unitTab.onNewLocation(fix("gps", 56.0, 10f, 1_000_000))
        Host.settle { Host.db { it.centralUnitDao().getEntity() }?.lat == 56.0 }
        Host.settle { maps.any { it.toString().contains("center=56.0,10.0") } }
        // Newer but much less accurate, from another provider: the better fix stays.
        unitTab.onNewLocation(fix("network", 57.0, 300f, 1_060_000))
        // Much newer wins whatever its accuracy.
        unitTab.onNewLocation(fix("network", 58.0, 300f, 1_200_001))
        Host.settle { Host.db { it.centralUnitDao().getEntity() }?.lat == 58.0 }

        view.findViewById<Switch>(R.id.swt_map).isChecked = false
        Host.settle { Host.db { it.centralUnitDao().getEntity() }?.lat == 55.5 }
    }

    @Test
    fun registerAndArchiveAskFirstAndOnlyWhenTheUnitMayRegister() {
        answer(latestDialog(), DialogInterface.BUTTON_NEGATIVE)
        val view = fragment<CentralUnitFragment>().view!!
        view.findViewById<Button>(R.id.btnRegister).performClick()
        assertEquals(string(R.string.s_no_sensors), ShadowToast.getTextOfLatestToast())
        view.findViewById<Button>(R.id.btnArchive).performClick()
        assertEquals(string(R.string.s_can_not_archive), ShadowToast.getTextOfLatestToast())

        GlobalRegisterState().canRegister = true
        view.findViewById<Button>(R.id.btnArchive).performClick()
        answer(latestDialog(), DialogInterface.BUTTON_NEGATIVE)
        assertNull(shadowOf(manage.get()).nextStartedActivity)
        view.findViewById<Button>(R.id.btnRegister).performClick()
        answer(latestDialog(), DialogInterface.BUTTON_POSITIVE)
        assertEquals(RegisterActivity::class.java.name, shadowOf(manage.get()).nextStartedActivity.component!!.className)
        assertTrue(manage.get().isFinishing)
    }

    @Test
    fun sensorListShowsTypeNamesByUnitVersionAndReadings() {
        answer(latestDialog(), DialogInterface.BUTTON_NEGATIVE)
        val list = fragment<SensorsFragment>().view!!.findViewById<RecyclerView>(R.id.reclist)
        fun column(id: Int) = Host.settle {
            (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(id).text.toString() }.takeIf { it.size == 2 }
        }
        assertEquals(listOf(string(R.string.su_type_IMS), string(R.string.su_type_IMR)), column(R.id._type))
        assertEquals(listOf(string(R.string.sf_no_updates_yet), string(R.string.sf_no_updates_yet)), column(R.id.txtUpdated))

        store(CentralUnitEntity("4", false, "1234567", "Cellar", 55.5, 12.5))
        Host.settle { fragment<SensorsFragment>().adapter.cu.version == "4" }
        Host.db { it.slaveDao().updateSlave(SlaveEntity(5, "Laundry", "1", "45", "21", -55, 3_600_000, -1, "--")) }
        Host.settle { column(R.id._type) == listOf(string(R.string.su_type_UNKNOWN), string(R.string.su_type_IMS)) }
        assertEquals(listOf("45 %RH", "-- %RH"), column(R.id.txtHum))
        assertEquals(string(R.string.su_signal_good), column(R.id.txtRssi)[0])
        assertTrue(column(R.id.txtUpdated)[0].startsWith("Last update: "))
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById<View>(R.id.layChild).visibility)
        // The same row, bound again for a type without those readings, hides them.
        Host.db { it.slaveDao().updateSlave(SlaveEntity(5, "Laundry", "2", "45", "21", -55, 3_600_000, -1, "--")) }
        Host.settle { column(R.id._type)[0] == string(R.string.su_type_IMS) }
        assertEquals(View.GONE, list.getChildAt(0).findViewById<View>(R.id.layChild).visibility)
    }

    @Test
    fun longPressAndConfirmRemovesASensor() {
        answer(latestDialog(), DialogInterface.BUTTON_NEGATIVE)
        val list = fragment<SensorsFragment>().view!!.findViewById<RecyclerView>(R.id.reclist)
        Host.settle { list.childCount == 2 }
        list.getChildAt(0).performLongClick()
        val confirm = Host.settle { latestDialog() }
        assertEquals(string(R.string.d_delete_slave), confirm.findViewById<TextView>(android.R.id.message)!!.text.toString())
        answer(confirm, DialogInterface.BUTTON_POSITIVE)
        Host.settle { list.childCount == 1 }
        assertEquals(listOf(6), Host.db { it.slaveDao().getAllEntities() }.map { it.id })
    }
}
