/*
 * Decides how long to hold an SDP while its ICE candidates accumulate. It waits for relay or
 * server-reflexive candidates when the configured URLs can produce them, but never past a fixed
 * deadline set on the first usable call. State persists across calls, so one instance serves one
 * gathering, fed the growing SDP each time.
 */
package com.solririo.mydesk.network

class IceAnswerWindow(urls: List<String>, private val relayOnly: Boolean) {
    private val wantsRelay = relayOnly || urls.any { it.startsWith("turn:") || it.startsWith("turns:") }
    private val wantsReflexive = !relayOnly && urls.any { it.startsWith("stun:") || it.startsWith("stuns:") }
    private var deadline: Long? = null
    private var stableAt = 0L
    private var previous = emptyList<String>()

    // Returns how long to wait for more candidates, 0 to answer now, or null if no usable candidates yet.
    fun delayMs(sdp: String, now: Long): Long? {
        val kinds = sdp.lineSequence().filter { it.startsWith("a=candidate:") }.map(::iceCandidateKind).toList()
        if (kinds.isEmpty()) return null
        if (!wantsRelay && !wantsReflexive) return 0
        if (relayOnly && kinds.any { it != "relay" }) return null
        val end = deadline ?: (now + MAX_WAIT_MS).also { deadline = it }
        if (now >= end) return 0
        // The candidate list must stay unchanged for STABLE_MS before answering, so every change
        // restarts that quiet period.
        if (kinds != previous) {
            previous = kinds
            stableAt = now + STABLE_MS
        }
        if (wantsRelay && "relay" !in kinds || wantsReflexive && "srflx" !in kinds) return end - now
        return (minOf(stableAt, end) - now).coerceAtLeast(0)
    }

    private companion object {
        const val STABLE_MS = 250L
        const val MAX_WAIT_MS = 3_000L
    }
}

/*
 * Classifies an ICE candidate line by the word after " typ ", mapping missing or unrecognized
 * types to "unknown".
 */
internal fun iceCandidateKind(line: String): String {
    val kind = line.substringAfter(" typ ", "").substringBefore(' ').trimEnd()
    return when (kind) { "host", "srflx", "relay", "prflx" -> kind; else -> "unknown" }
}
