/*
 * Carries the nonce and expiry that WakeProtocol.verify returns on success.
 */
package com.solririo.mydesk.network

data class WakeCommand(val nonce: String, val expiresAt: Long)
