package com.landalix.wsdevreg

/**
 * The start screen as StartPresenter drives it; StartActivity implements it.
 */
interface ConnectView {
    fun startManageActivity()
    fun startScanActivity()
}
