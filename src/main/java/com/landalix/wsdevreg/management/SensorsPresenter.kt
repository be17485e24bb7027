/*
 * Mediates between the slave view model and the sensors view. While a view is attached it observes
 * the slave list and passes each update to the view. An approved removal goes to both btManager
 * and slaveDaoManager.
 */
package com.landalix.wsdevreg.management

import android.arch.lifecycle.Observer

import com.landalix.wsdevreg.L
import com.landalix.wsdevreg.btle.SR_404
import com.landalix.wsdevreg.btle.SR_FUL_REG
import com.landalix.wsdevreg.btle.SR_REMOVED
import com.landalix.wsdevreg.database.SlaveEntity
import com.landalix.wsdevreg.viewmodels.SlaveViewModel

class SensorsPresenter(
    private val viewModel: SlaveViewModel,
    private val btManager: BtManager,
    private val slaveDaoManager: SlaveDaoManager
) : SensorsMVP.Presenter, Observer<List<SlaveEntity>?> {
    var view: SensorsMVP.View? = null

    override fun onChanged(slaveEntities: List<SlaveEntity>?) {
        // A null list is shown as empty.
        view?.setData(slaveEntities ?: emptyList())
    }

    override fun attachView(view: SensorsMVP.View) {
        this.view = view
        // observeForever has no lifecycle owner, so only detachView removes this observer.
        viewModel.observableProducts.observeForever(this)
    }

    override fun detachView() {
        view = null
        viewModel.observableProducts.removeObserver(this)
    }

    override fun onItemRemoveApproved(id: Int) {
        btManager.remove(id)
        // The stored record is removed immediately, without waiting for the removal status
        // broadcast.
        slaveDaoManager.remove(id)
    }

    override fun onRemoveBroadcast(id: Int, result: Int) {
        // Only logs the outcome; the view is left unchanged.
        when(result) {
            SR_REMOVED -> L.d("Slave removed. SUCCESS")
            SR_404 -> L.d("Slave cannot be removed, it was not added. SUCCESS")
            SR_FUL_REG -> L.d("Slave cannot be removed, it is fully registered. SUCCESS")
            else -> L.d("Error")
        }
    }

    override fun onItemRemove(id: Int) {
        view?.showOnItemRemoveDialog(id)
    }
}
