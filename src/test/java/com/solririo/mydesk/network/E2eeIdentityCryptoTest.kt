/*
 * Tests E2eeIdentityCrypto with keys and signatures made by the JDK: DER to raw signature
 * conversion and back, public keys read from their encoded text, signature checks, SHA-256
 * fingerprints and strict decoding with a size limit.
 */
package com.solririo.mydesk.network

import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class E2eeIdentityCryptoTest {
    private fun keyPair(curve: String) =
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec(curve)) }.generateKeyPair()

    @Test
    fun verifiesRawSignatureOfIdentityKey() {
        val pair = keyPair("secp256r1")
        val message = "transcript".toByteArray()
        val der = Signature.getInstance("SHA256withECDSA").run { initSign(pair.private); update(message); sign() }
        val raw = E2eeIdentityCrypto.derToRaw(der)
        val key = E2eeIdentityCrypto.publicKey(E2eeIdentityCrypto.encode(pair.public.encoded))
        assertTrue(E2eeIdentityCrypto.verify(key, message, E2eeIdentityCrypto.encode(raw)))
        assertArrayEquals(der, E2eeIdentityCrypto.rawToDer(raw))
        // Changing a single byte of the raw signature must make the check fail.
        raw[40] = (raw[40] + 1).toByte()
        assertFalse(E2eeIdentityCrypto.verify(key, message, E2eeIdentityCrypto.encode(raw)))
        // This is the standard SHA-256 value for "abc", so fingerprint gives the lowercase hex of
        // a plain SHA-256.
        assertEquals(
            "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
            E2eeIdentityCrypto.fingerprint("abc".toByteArray())
        )
    }

    @Test
    fun decodeAcceptsOnlyTheCanonicalSpellingWithinTheLimit() {
        // "__8" is base64url without padding for two 0xFF bytes, with its two spare bits zero.
        assertArrayEquals(byteArrayOf(-1, -1), E2eeIdentityCrypto.decode("__8", 2))
        // Each is refused: "__9" leaves spare bits set, "__8=" has padding, "//8" uses the
        // standard alphabet, "" is empty, and "AAAAAA" decodes to 4 bytes, over the maximum of 2.
        listOf("__9" to 2, "__8=" to 2, "//8" to 2, "" to 2, "AAAAAA" to 2).forEach { (text, maximum) ->
            assertThrows(IllegalArgumentException::class.java) { E2eeIdentityCrypto.decode(text, maximum) }
        }
    }

    @Test
    fun publicKeyRefusesOtherSizesAndCurves() {
        val p256 = keyPair("secp256r1").public.encoded
        // A P-384 key is refused, and so is a P-256 key cut to 90 bytes (its full encoding is 91).
        listOf(keyPair("secp384r1").public.encoded, p256.copyOf(90)).forEach {
            assertThrows(IllegalArgumentException::class.java) { E2eeIdentityCrypto.publicKey(E2eeIdentityCrypto.encode(it)) }
        }
    }

    @Test
    fun derToRawRefusesNonMinimalIntegers() {
        // SEQUENCE of length 7 whose first INTEGER is spelled 00 01. The leading zero is not
        // needed because 01 has its high bit clear.
        val padded = byteArrayOf(48, 7, 2, 2, 0, 1, 2, 1, 1)
        assertThrows(IllegalArgumentException::class.java) { E2eeIdentityCrypto.derToRaw(padded) }
        // The minimal spelling, 1 and 1 in one byte each, survives the round trip unchanged.
        val minimal = byteArrayOf(48, 6, 2, 1, 1, 2, 1, 1)
        assertArrayEquals(minimal, E2eeIdentityCrypto.rawToDer(E2eeIdentityCrypto.derToRaw(minimal)))
    }
}
