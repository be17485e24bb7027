/*
 * Click actions the start screen forwards, usable once a view is bound.
 */
package com.landalix.wsdevreg

interface StartPresenter {

    fun onBind(view: ConnectView)

    fun onNextButtonClick()

    fun onScanButtonClick()

}
