package com.solririo.mydesk.network

object WakeNonces {
    /** Returns the canonical replay ledger, or null when the wake must be rejected. */
    fun consume(entries: Set<String>, nonce: String, expiresAt: Long, now: Long): Set<String>? {
        val unexpired = entries.filter { (it.substringAfter(':', "").toLongOrNull() ?: 0L) > now }.toMutableSet()
        if (unexpired.any { it.substringBefore(':') == nonce }) return null
        if (unexpired.size >= 128) return null
        unexpired.add("$nonce:$expiresAt")
        return unexpired
    }
}
