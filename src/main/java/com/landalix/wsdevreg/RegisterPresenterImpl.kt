/*
 * Forwards OK clicks to the bound view's closeApp, and before onBind clicks do nothing.
 */
package com.landalix.wsdevreg

class RegisterPresenterImpl : RegisterPresenter {

    private var view: RegisterView? = null

    override fun onBind(view: RegisterView) {
        this.view = view
    }

    override fun onOkButtonClick() {
        view?.closeApp()
    }
}
