/*
 * Forwards clicks to the bound view; before onBind both calls do nothing.
 */
package com.landalix.wsdevreg

class StartPresenterImpl : StartPresenter {

    private var view: ConnectView? = null

    override fun onBind(view: ConnectView) {
        this.view = view
    }

    override fun onNextButtonClick() = view?.startManageActivity() ?: Unit

    override fun onScanButtonClick() = view?.startScanActivity() ?: Unit

}
