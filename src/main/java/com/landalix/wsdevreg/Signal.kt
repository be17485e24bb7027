/*
 * Signal strength levels, each pairing a string resource for its label with a drawable resource
 * for its icon.
 */
package com.landalix.wsdevreg

enum class Signal(val text: Int, val drawable: Int) {
    NOSIGNAL(R.string.su_signal_no_signal, R.drawable.nosignal),
    POOR(R.string.su_signal_poor, R.drawable.poor),
    FAIR(R.string.su_signal_fair, R.drawable.fair),
    GOOD(R.string.su_signal_good, R.drawable.good),
    EXCELLENT(R.string.su_signal_excellent, R.drawable.excellent)
}
