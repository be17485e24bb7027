/*
 * Hosts a two-tab pager for a central unit and its sensors, and reacts to the central unit's
 * connection state. The observer in subscribeUi caches each non-null CentralUnitEntity, and the
 * options menu and both dialogs read that cached value later. A version "2" unit gets a one-time
 * connect dialog. Each change in connected rebuilds the menu, and a drop to disconnected offers a
 * reconnect dialog. Every connect path starts ConnectActivity for a result, which onActivityResult
 * turns into a toast, and destroying the activity stops BluetoothLeService.
 */
package com.landalix.wsdevreg.management

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import com.landalix.wsdevreg.L
import com.landalix.wsdevreg.R
import com.landalix.wsdevreg.btle.BluetoothLeService
import com.landalix.wsdevreg.btle.ConnectActivity
import com.landalix.wsdevreg.database.CentralUnitEntity
import com.landalix.wsdevreg.viewmodels.CentralUnitViewModel

import kotlinx.android.synthetic.main.activity_manage.*

class ManageActivity : AppCompatActivity() {

    private var mSectionsPagerAdapter: SectionsPagerAdapter? = null

    // Holds the latest non-null entity from the observer; while it is null, the menu shows no
    // connect entry and choosing connect only shows a toast.
    private var centralUnitEntity: CentralUnitEntity? = null
    // Limits the connect dialog to one showing per activity instance.
    private var popupShowed = false
    // Starts false, so a first emission with connected false changes nothing and raises no
    // reconnect dialog, while a first emission with connected true rebuilds the menu.
    private var previousConState = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage)

        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)

        container.adapter = mSectionsPagerAdapter
        // The two listeners link pager and tabs both ways: swiping moves the tab indicator, and
        // tapping a tab turns the page.
        container.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabs))
        tabs.addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(container))

        val viewModel = ViewModelProviders.of(this).get(CentralUnitViewModel::class.java)

        subscribeUi(viewModel)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Offer a connect entry only for a disconnected version 2 central unit
        if (centralUnitEntity?.version == "2" && centralUnitEntity != null && !centralUnitEntity!!.connected) {
            // Id 1 is the case handled in onOptionsItemSelected; invalidateOptionsMenu in
            // subscribeUi re-runs this method when connected changes.
            menu.add(Menu.NONE, 1, Menu.NONE, R.string.m_connect)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            1 -> {
                if (centralUnitEntity == null || centralUnitEntity!!.connected) {
                    Toast.makeText(this, R.string.ma_connected, Toast.LENGTH_SHORT).show()
                } else {
                    val intent = Intent(this, ConnectActivity::class.java)
                    // Request code 0 is not checked in onActivityResult, which branches on
                    // resultCode alone.
                    startActivityForResult(intent, 0)
                }

                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // For example, resultCode 2 gives the could-not-find toast; a back press returns
        // RESULT_CANCELED, which is 0, and lands in the generic error toast.
        when (resultCode) {
            1 -> Toast.makeText(this, R.string.ma_connected, Toast.LENGTH_LONG).show()
            2 -> Toast.makeText(this, R.string.ma_could_not_find, Toast.LENGTH_LONG).show()
            3 -> Toast.makeText(this, R.string.ma_error_connecting, Toast.LENGTH_LONG).show()
            else -> Toast.makeText(this, R.string.ma_error, Toast.LENGTH_LONG).show()
        }
    }

    private fun subscribeUi(viewModel: CentralUnitViewModel) {
        viewModel.observableProducts.observe(this, Observer<CentralUnitEntity?> { cue ->
            if (cue != null) {
                centralUnitEntity = cue

                if (!popupShowed && cue.version == "2") {
                    popupShowed = true
                    showConnectPopup(this)
                }

                // Because the two values differ here, flipping the flag is the same as copying
                // connected; false to true only rebuilds the menu, while true to false also shows
                // the reconnect dialog.
                if (previousConState != centralUnitEntity?.connected) {
                    previousConState = !previousConState
                    invalidateOptionsMenu()

                    if (!cue.connected) {
                        showReconnectPopup(this)
                    }
                }
            }
        })
    }

    private fun showConnectPopup(context: Context) {
        val builder = AlertDialog.Builder(context)

        builder.setTitle(R.string.d_appinfo_title)
                .setMessage(R.string.d_appinfo)
                .setPositiveButton(R.string.d_appinfo_yes) { dialog, which ->
                    if (centralUnitEntity != null && !centralUnitEntity!!.connected) {
                        val intent = Intent(this, ConnectActivity::class.java)
                        startActivityForResult(intent, 0)
                    }
                }
                .setNegativeButton(R.string.d_cancel) { dialog, which ->
                    // Do nothing
                }
        // Create the AlertDialog
        builder.create().show()
    }

    private fun showReconnectPopup(context: Context) {
        val builder = AlertDialog.Builder(context)

        builder.setTitle(R.string.d_appinfo_title_reconnect)
                .setMessage(R.string.d_appinfo_reconnect)
                .setPositiveButton(R.string.d_appinfo_yes_reconnect) { dialog, which ->
                    if (centralUnitEntity != null && !centralUnitEntity!!.connected) {
                        val intent = Intent(this, ConnectActivity::class.java)
                        startActivityForResult(intent, 0)
                    }
                }
                .setNegativeButton(R.string.d_cancel) { dialog, which ->
                    // Do nothing
                }
        // Create the AlertDialog
        builder.create().show()
    }

    override fun onDestroy() {
        super.onDestroy()
        L.d("MANAGEMENT DESTROYED!!!")
        // Ending this activity also stops BluetoothLeService.
        stopService(Intent(this, BluetoothLeService::class.java))
    }


    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        /**
         * Positions 0 and 1 match getCount; any other position throws, so getCount and this when
         * must change together.
         */
        override fun getItem(position: Int): Fragment =
                when (position) {
                    0 -> CentralUnitFragment()
                    1 -> SensorsFragment()
                    else -> throw RuntimeException()
                }

        override fun getCount(): Int {
            return 2
        }
    }
}
