/*
 * Validates P-256 identity keys and ECDSA signatures that travel as unpadded base64url text.
 * decode enforces the single spelling that publicKey and verify rely on. publicKey admits only an
 * exact P-256 SubjectPublicKeyInfo. verify converts a raw r||s signature to DER with rawToDer
 * before the JCA check, and derToRaw performs the strict reverse. fingerprint yields a lowercase
 * hex SHA-256.
 */
package com.solririo.mydesk.network

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

object E2eeIdentityCrypto {
    fun encode(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    // Strict unpadded base64url: the value must re-encode to exactly the same text.
    fun decode(value: String, maximum: Int): ByteArray {
        // The length cap is the unpadded base64 length of maximum bytes, so oversized text is
        // refused before decoding; for example, maximum 64 allows (64*4+2)/3 = 86 characters.
        require(value.isNotEmpty() && value.length <= (maximum * 4 + 2) / 3 && value.matches(Regex("[A-Za-z0-9_-]+")))
        val decoded = Base64.getUrlDecoder().decode(value)
        // Re-encoding rejects any text whose canonical encoding differs from the input, so each
        // byte string has exactly one accepted spelling.
        require(decoded.size <= maximum && encode(decoded) == value)
        return decoded
    }

    /**
     * Each byte is masked to 0..255 so negative bytes still format as two digits, giving 64
     * lowercase hex characters.
     */
    fun fingerprint(spki: ByteArray) = MessageDigest.getInstance("SHA-256").digest(spki).joinToString("") { "%02x".format(it.toInt() and 255) }

    // Accepts only a canonically encoded P-256 SubjectPublicKeyInfo.
    fun publicKey(encoded: String): ECPublicKey {
        val bytes = decode(encoded, 256)
        // 91 bytes is the size of an uncompressed P-256 SubjectPublicKeyInfo: a 26-byte header
        // plus a 65-byte point.
        require(bytes.size == 91)
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(bytes)) as ECPublicKey
        require(key.params.curve.field.fieldSize == 256)
        val p256 = AlgorithmParameters.getInstance("EC").run {
            init(ECGenParameterSpec("secp256r1"))
            getParameterSpec(ECParameterSpec::class.java)
        }
        // Comparing every domain parameter against the named curve rejects keys that carry
        // explicit parameters for some other 256-bit curve.
        require(key.params.order == p256.order && key.params.generator == p256.generator && key.params.curve == p256.curve && key.params.cofactor == p256.cofactor)
        require(key.encoded.contentEquals(bytes))
        return key
    }

    // The signature is a raw 64-byte r||s value; any failure counts as an invalid signature.
    fun verify(key: PublicKey, message: ByteArray, signature: String) = try {
        val raw = decode(signature, 64)
        require(raw.size == 64)
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(key)
            update(message)
            verify(rawToDer(raw))
        }
    } catch (e: Exception) {
        false
    }

    // Converts a strict DER ECDSA signature into raw r||s, each padded to 32 bytes.
    fun derToRaw(der: ByteArray): ByteArray {
        // 8 bytes is the smallest SEQUENCE of two one-byte INTEGERs, and 72 is the largest, with
        // two 33-byte ones. The single length byte must equal the remaining size.
        require(der.size in 8..72 && der[0] == 48.toByte() && (der[1].toInt() and 255) == der.size - 2)
        var position = 2
        fun integer(): ByteArray {
            require(position + 2 <= der.size && der[position++] == 2.toByte())
            val length = der[position++].toInt() and 255
            require(length in 1..33 && position + length <= der.size)
            var value = der.copyOfRange(position, position + length); position += length
            // Minimal DER means the value must be non-negative. A leading zero is allowed only
            // when the next byte has its high bit set.
            require(value[0] >= 0 && (length == 1 || value[0] != 0.toByte() || value[1] < 0))
            if (length == 33) {
                require(value[0] == 0.toByte())
                value = value.copyOfRange(1, value.size)
            }
            require(BigInteger(1, value).signum() > 0)
            return ByteArray(32 - value.size) + value
        }
        return (integer() + integer()).also { require(position == der.size) }
    }

    // Converts raw r||s into a DER SEQUENCE of two minimal positive INTEGERs.
    fun rawToDer(raw: ByteArray): ByteArray {
        require(raw.size == 64)
        fun integer(value: ByteArray): ByteArray {
            require(BigInteger(1, value).signum() > 0)
            var unsigned = value.copyOfRange(value.indexOfFirst { it != 0.toByte() }, value.size)
            // In DER a set high bit would read as negative, so a zero byte is prepended; for
            // example, an r starting with 0x80 becomes a 33-byte INTEGER.
            if (unsigned[0] < 0) unsigned = byteArrayOf(0) + unsigned
            return byteArrayOf(2, unsigned.size.toByte()) + unsigned
        }
        val body = integer(raw.copyOfRange(0, 32)) + integer(raw.copyOfRange(32, 64))
        return byteArrayOf(48, body.size.toByte()) + body
    }
}
