/*
 * Defines the limits and wire formats of the encrypted session. transcript builds the bytes both
 * sides sign over an SDP offer or answer. validateSdp restricts which SDP texts are accepted.
 * chunks splits a packet into framed pieces whose total size wireSize predicts. Each piece, header
 * included, holds at most CHUNK_BYTES bytes.
 */
package com.solririo.mydesk.network

import java.nio.ByteBuffer
import java.nio.ByteOrder

object E2eeProtocol {
    const val NAME = "rp-e2ee-v1"
    const val MAX_SDP_BYTES = 32_768
    const val MAX_PACKET_BYTES = 8_388_608
    const val CHUNK_BYTES = 16_384
    const val CHUNK_HEADER_BYTES = 16
    const val BUFFER_BYTES = 2_097_152L
    val HEX = Regex("[a-f0-9]{64}")

    fun hash(value: String) = E2eeIdentityCrypto.fingerprint(value.toByteArray())

    // Newline-terminated fields signed by both sides of the SDP exchange.
    fun transcript(kind: String, deviceId: String, sessionId: String, browserKeyId: String, nonce: String, offerHash: String, sdp: String): ByteArray {
        require(kind == "offer" || kind == "answer")
        // Ids are limited to printable ASCII without spaces or newlines, so they cannot forge the
        // newline field separators of the transcript.
        require(listOf(deviceId, sessionId).all { it.isNotEmpty() && it.length <= 80 && it.all { c -> c.code in 33..126 } })
        require(HEX.matches(browserKeyId) && HEX.matches(nonce) && HEX.matches(offerHash))
        // The SDP enters only through its hash, so the signed text does not grow with the SDP.
        return listOf("RP-E2EE-SDP-1", kind, deviceId, sessionId, browserKeyId, nonce, offerHash, hash(sdp))
            .joinToString("") { "$it\n" }.toByteArray()
    }

    // Only a single data-channel media section with one SHA-256 DTLS fingerprint is allowed.
    fun validateSdp(sdp: String) {
        require(sdp.toByteArray().size in 1..MAX_SDP_BYTES && '\u0000' !in sdp)
        val media = sdp.split("\r\n", "\n").filter { it.startsWith("m=") }
        require(media.size == 1 && media.single().startsWith("m=application ") && "UDP/DTLS/SCTP webrtc-datachannel" in media.single())
        val fingerprints = sdp.split("\r\n", "\n").filter { it.startsWith("a=fingerprint:") }
        // Repeats of the same fingerprint line are tolerated, but two different fingerprints are
        // not.
        require(fingerprints.isNotEmpty() && fingerprints.distinct().size == 1)
        require(Regex("a=fingerprint:sha-256 (?:[A-Fa-f0-9]{2}:){31}[A-Fa-f0-9]{2}").matches(fingerprints.first()))
    }

    // Packet size plus one header per chunk.
    fun wireSize(packetBytes: Int): Long {
        require(packetBytes in 1..MAX_PACKET_BYTES)
        // This is ceiling division by the 16,368-byte payload per chunk; for example, 20,000 bytes
        // needs 2 chunks and so 20,032 wire bytes.
        val chunks = (packetBytes + CHUNK_BYTES - CHUNK_HEADER_BYTES - 1) / (CHUNK_BYTES - CHUNK_HEADER_BYTES)
        return packetBytes + chunks.toLong() * CHUNK_HEADER_BYTES
    }

    // Each chunk: "RPF1", frame id, packet length, offset (little-endian), then payload.
    fun chunks(frameId: Long, packet: ByteArray): Sequence<ByteArray> {
        require(frameId in 1..0xffff_ffffL && packet.size in 1..MAX_PACKET_BYTES)
        return sequence {
            var offset = 0
            while (offset < packet.size) {
                val length = minOf(CHUNK_BYTES - CHUNK_HEADER_BYTES, packet.size - offset)
                yield(ByteBuffer.allocate(CHUNK_HEADER_BYTES + length).order(ByteOrder.LITTLE_ENDIAN)
                    .put(byteArrayOf('R'.code.toByte(), 'P'.code.toByte(), 'F'.code.toByte(), '1'.code.toByte()))
                    .putInt(frameId.toInt()).putInt(packet.size).putInt(offset).put(packet, offset, length).array())
                offset += length
            }
        }
    }
}
