/*
 * Asks SlaveDao to delete a slave by id on a Default-dispatcher coroutine, so remove returns
 * without waiting for the delete.
 */
package com.landalix.wsdevreg.management

import com.landalix.wsdevreg.database.SlaveDao

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DefaultSlaveDaoManager(private val slaveDao: SlaveDao) : SlaveDaoManager {

    override fun remove(id: Int) {
        // GlobalScope ties the delete to no lifecycle, so it keeps running after the caller is
        // gone.
        GlobalScope.launch(Dispatchers.Default) {
            slaveDao.deleteSlaveById(id)
        }
    }
}
