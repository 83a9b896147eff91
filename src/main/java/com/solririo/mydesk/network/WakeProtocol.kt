/*
 * Parses and authenticates "RP-WAKE-1 device expiry nonce mac" messages, where mac is unpadded
 * base64url HMAC-SHA256 over the first four fields. verify checks one message against a device and
 * key, and candidates only extracts matches for later checking.
 */
package com.solririo.mydesk.network

import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object WakeProtocol {
    /**
     * The 43-character group holds the 32-byte MAC, and the lookahead rejects longer tokens.
     */
    private val pattern = Regex("RP-WAKE-1 ([A-Za-z0-9_-]+) ([0-9]+) ([A-Za-z0-9_-]+) ([A-Za-z0-9_-]{43})(?![A-Za-z0-9_-])")

    fun verify(text: String, deviceId: String, key: String, nowSeconds: Long): WakeCommand? {
        if (text.length > 160) return null
        val match = pattern.matchEntire(text.trim()) ?: return null
        val expiresAt = match.groupValues[2].toLongOrNull() ?: return null
        // With nowSeconds=1000, an expiresAt from 1001 to 1660 passes.
        if (match.groupValues[1] != deviceId || expiresAt <= nowSeconds || expiresAt > nowSeconds + 660) return null
        return try {
            val keyBytes = Base64.getUrlDecoder().decode(key)
            if (keyBytes.size != 32) return null
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(keyBytes, "HmacSHA256"))
            // The MAC covers the matched text before its last space.
            val expected = Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(match.value.substringBeforeLast(' ').toByteArray(Charsets.US_ASCII)))
            val supplied = Base64.getUrlDecoder().decode(match.groupValues[4])
            if (supplied.size != 32 || !MessageDigest.isEqual(expected.toByteArray(Charsets.US_ASCII), match.groupValues[4].toByteArray(Charsets.US_ASCII))) null
            else WakeCommand(match.groupValues[3], expiresAt)
        } catch (_: IllegalArgumentException) { null }
    }
    /** Returns up to 20 wake records found in [text] without verifying their MAC. */
    fun candidates(text: CharSequence?): List<String> {
        // Oversized or null text yields an empty list.
        if (text == null || text.length > 16_384) return emptyList()
        return pattern.findAll(text).take(20).map { it.value }.toList()
    }
}
