/*
 * Decides whether to offer a manual connection once per app visit: an answer or an ongoing
 * connection suppresses the offer until leaveApp is called.
 */
package com.solririo.mydesk

class ManualConnectionPrompt {
    private var handled = false

    fun shouldShow(available: Boolean, alreadyConnecting: Boolean): Boolean {
        if (alreadyConnecting) handled = true
        if (!available || handled) return false
        return true
    }

    fun respond() {
        handled = true
    }

    fun leaveApp() {
        handled = false
    }
}
