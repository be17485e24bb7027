/*
 * Removes a slave on the Bluetooth side by sending ACTION_REMOVE with the slave's id to
 * BluetoothLeService.
 */
package com.landalix.wsdevreg.management

import android.content.Context
import android.os.Bundle

import com.landalix.wsdevreg.btle.ACTION_REMOVE
import com.landalix.wsdevreg.btle.BluetoothLeService
import com.landalix.wsdevreg.btle.SLAVE_ID

class DefaultBtManager(private val context: Context) : BtManager {

    override fun remove(id: Int) {
        val extras = Bundle()
        // toByte keeps only the low eight bits, so an id of 300 is sent as 44.
        extras.putByte(SLAVE_ID, id.toByte())
        BluetoothLeService.sendCommand(context, ACTION_REMOVE, extras)
    }
}
