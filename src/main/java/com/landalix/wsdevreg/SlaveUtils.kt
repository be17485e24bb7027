/*
 * Turn slave type codes into display names for two device generations, and RSSI values into signal
 * levels.
 */
package com.landalix.wsdevreg

import android.content.Context

fun getTypeNameMK1(context: Context, type: String): String {
    return context.resources.getString(when (Integer.parseInt(type)) {
        1 -> R.string.su_type_IMS
        2 -> R.string.su_type_IMR
        3 -> R.string.su_type_IMI
        else -> R.string.su_type_UNKNOWN
    })
}

/**
 * Codes differ from getTypeNameMK1: here 2 is IMS and 4 is IMR.
 */
fun getTypeNameMK2(context: Context, type: String): String {
    return context.resources.getString(when (Integer.parseInt(type)) {
        2 -> R.string.su_type_IMS
        3 -> R.string.su_type_IMI
        4 -> R.string.su_type_IMR
        5 -> R.string.su_type_CDT
        6 -> R.string.su_type_CC4
        else -> R.string.su_type_UNKNOWN
    })
}

/**
 * Thresholds are exclusive and checked in order: -60 gives GOOD, -95 gives POOR, and a positive
 * value gives NOSIGNAL.
 */
fun getSignalQuality(rssi: Int): Signal = when {
    rssi > 0 -> Signal.NOSIGNAL
    rssi > -50 -> Signal.EXCELLENT
    rssi > -70 -> Signal.GOOD
    rssi > -95 -> Signal.FAIR
    else -> Signal.POOR
}
