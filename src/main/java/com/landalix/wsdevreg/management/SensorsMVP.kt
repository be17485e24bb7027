/*
 * Contracts for the sensors screen: the view shows dialogs, slave data and loading state, while
 * the presenter receives item, attach, approval and broadcast events.
 */
package com.landalix.wsdevreg.management

import com.landalix.wsdevreg.database.SlaveEntity

interface SensorsMVP {
    interface Listener {
        fun onItemRemove(id: Int)
    }

    interface Presenter: Listener {
        fun attachView(view: View)
        fun detachView()
        fun onItemRemoveApproved(id: Int)
        fun onRemoveBroadcast(id: Int, result: Int)
    }
    interface View {
        fun showOnItemRemoveDialog(id: Int)
        fun setData(slaveEntities: List<SlaveEntity>)
        fun setLoading(active: Boolean)
    }
}
