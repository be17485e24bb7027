package com.landalix.wsdevreg

import android.util.Log

/**
 * The app's debug log, under one tag.
 */
object L {
    fun d(message: String) {
        Log.d("wsdevreg", message)
    }
}
