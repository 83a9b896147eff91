/*
 * Holds at most one pending end-to-end encryption consent request at a time, shared across the
 * process, and tells every observer about each change. A new request first declines any earlier
 * one, then stores its callback and schedules an automatic decline after 90 seconds on the main
 * thread. respond settles the pending request only once: it clears the state, notifies the
 * listeners and then runs the callback.
 */
package com.solririo.mydesk

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import java.util.UUID

object E2eeConsentController {
    private const val TIMEOUT_MS = 90_000L

    data class Request(
        val id: String,
        val sessionId: String,
        val browserFingerprint: String,
        val deviceFingerprint: String,
        val expiresAt: Long = SystemClock.elapsedRealtime() + TIMEOUT_MS
    )

    private val main = Handler(Looper.getMainLooper())
    /**
     * Listeners are kept in insertion order, and a listener that is added twice is held only once.
     */
    private val listeners = linkedSetOf<(Request?) -> Unit>()

    var pending: Request? = null
        private set
    private var decision: ((Boolean) -> Unit)? = null

    fun observe(listener: (Request?) -> Unit) {
        listeners += listener
        listener(pending)
    }

    fun remove(listener: (Request?) -> Unit) {
        listeners -= listener
    }

    fun request(
        sessionId: String,
        browserFingerprint: String,
        deviceFingerprint: String,
        callback: (Boolean) -> Unit
    ) {
        cancel()
        val request = Request(UUID.randomUUID().toString(), sessionId, browserFingerprint, deviceFingerprint)
        pending = request
        decision = callback
        notifyListeners()
        main.postDelayed({
            // The id check skips the decline if this request has already been settled or replaced.
            if (pending?.id == request.id) respond(request.id, false)
        }, TIMEOUT_MS)
    }

    fun respond(id: String, approved: Boolean) {
        val current = pending?.takeIf { it.id == id } ?: return
        // An approval only counts if it arrives before the request expires
        val effectiveApproval = approved && SystemClock.elapsedRealtime() < current.expiresAt
        // The callback is captured and the state cleared before anything runs, so a listener or
        // callback that calls request or respond again never sees a stale request.
        val callback = decision
        pending = null
        decision = null
        // Passing null drops every pending message on this handler, including the timeout.
        main.removeCallbacksAndMessages(null)
        notifyListeners()
        callback?.invoke(effectiveApproval)
    }

    fun cancel() {
        pending?.let { respond(it.id, false) }
    }

    private fun notifyListeners() {
        listeners.toList().forEach { it(pending) }
    }
}
