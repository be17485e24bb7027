/*
 * Lets a presenter ask the screen to close, and RegisterActivity does so with finish.
 */
package com.landalix.wsdevreg

interface RegisterView {
    fun closeApp()
}
