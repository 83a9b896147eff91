/*
 * Tests WakeProtocol's signed wake records and WakeNonces' one-time ledger. record builds
 * "RP-WAKE-1 device expiresAt nonce" and appends its HMAC-SHA256 in unpadded base64url, under a
 * fixed test key that the verifier gets in the same encoding.
 */
package com.solririo.mydesk.network

import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class WakeProtocolTest {
    private val key = ByteArray(32) { it.toByte() }
    private val keyText = Base64.getUrlEncoder().withoutPadding().encodeToString(key)

    private fun record(device: String, expiresAt: Long, nonce: String): String {
        val body = "RP-WAKE-1 $device $expiresAt $nonce"
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(body.toByteArray())
        return "$body ${Base64.getUrlEncoder().withoutPadding().encodeToString(mac)}"
    }

    @Test
    fun verifiesAMacedRecord() {
        // Spaces and the newline around the record are trimmed. The result carries the nonce and
        // expiry.
        assertEquals(WakeCommand("n-1", 1_600), WakeProtocol.verify(" ${record("desk_1", 1_600, "n-1")}\n", "desk_1", keyText, 1_000))
    }

    @Test
    fun refusesForgedExpiredAndOversizedRecords() {
        val valid = record("desk_1", 1_600, "n-1")
        // Changes only the last character of the MAC.
        val forged = valid.dropLast(1) + if (valid.last() == 'A') 'B' else 'A'
        val shortKey = Base64.getUrlEncoder().encodeToString(ByteArray(16))
        listOf(
            WakeProtocol.verify(forged, "desk_1", keyText, 1_000),
            WakeProtocol.verify(valid, "desk_2", keyText, 1_000),
            WakeProtocol.verify(valid, "desk_1", keyText, 1_600),
            WakeProtocol.verify(valid, "desk_1", keyText, 939),
            WakeProtocol.verify(valid, "desk_1", shortKey, 1_000),
            WakeProtocol.verify(valid.padStart(161), "desk_1", keyText, 1_000),
        ).forEach { assertNull(it) }
    }

    @Test
    fun candidatesFindWholeRecordsInText() {
        val first = record("desk_1", 1_600, "n-1")
        val second = record("desk_1", 1_700, "n-2")
        // Records set off by spaces or punctuation are found; one with a letter straight after it
        // ("x") is not.
        assertEquals(listOf(first, second), WakeProtocol.candidates("Wake: $first, then $second. And ${second}x"))
        // Of 25 records, only the first 20 are returned.
        assertEquals(20, WakeProtocol.candidates(List(25) { first }.joinToString(" ")).size)
    }

    @Test
    fun noncesAreConsumedOnce() {
        // "old" expired at 900, before now (1_000), and is dropped. The new nonce is stored as
        // nonce:expiry.
        val ledger = WakeNonces.consume(setOf("old:900"), "n-1", 1_600, 1_000)
        assertEquals(setOf("n-1:1600"), ledger)
        // The same nonce a second time gives null.
        assertNull(WakeNonces.consume(ledger!!, "n-1", 1_600, 1_000))
        // A ledger of 128 entries that have not expired has no room, so the new nonce is refused.
        assertNull(WakeNonces.consume(List(128) { "n$it:2000" }.toSet(), "n-1", 1_600, 1_000))
    }
}
