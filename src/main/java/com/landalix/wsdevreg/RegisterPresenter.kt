/*
 * Presenter contract: bind a RegisterView, then react to the OK button.
 */
package com.landalix.wsdevreg

interface RegisterPresenter {
    fun onBind(view: RegisterView)
    fun onOkButtonClick()
}
