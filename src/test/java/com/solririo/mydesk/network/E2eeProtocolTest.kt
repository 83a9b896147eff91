/*
 * Tests E2eeProtocol: the text that gets signed, the checks on an answer's SDP, chunk framing of
 * large packets, and the byte layout of a screen frame packet.
 */
package com.solririo.mydesk.network

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class E2eeProtocolTest {
    private val hex = "0123456789abcdef".repeat(4)
    private val fingerprint = "a=fingerprint:sha-256 " + List(32) { "AB" }.joinToString(":")
    private val sdp = "v=0\r\nm=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n$fingerprint\r\n"

    @Test
    fun transcriptSignsNewlineTerminatedFields() {
        val abcHash = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"
        // A version line, then each field ended by a newline. The last argument appears as its
        // SHA-256 hex, here the hash of "abc".
        assertEquals(
            "RP-E2EE-SDP-1\noffer\ndevice\nsession\n$hex\n$hex\n$hex\n$abcHash\n",
            String(E2eeProtocol.transcript("offer", "device", "session", hex, hex, hex, "abc"))
        )
        // Each is refused: the kind pranswer, a device name with a space, and an uppercase hex
        // key.
        listOf(
            listOf("pranswer", "device", hex),
            listOf("answer", "dev ice", hex),
            listOf("answer", "device", hex.uppercase()),
        ).forEach { (kind, device, key) ->
            assertThrows(IllegalArgumentException::class.java) {
                E2eeProtocol.transcript(kind, device, "session", key, hex, hex, "abc")
            }
        }
    }

    @Test
    fun validateSdpAllowsOneDataChannelWithOneFingerprint() {
        // Repeating the same fingerprint is allowed. An extra media section or a second, different
        // fingerprint is not.
        E2eeProtocol.validateSdp(sdp + fingerprint + "\r\n")
        listOf(
            sdp + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n",
            sdp + fingerprint.replace("AB", "CD") + "\r\n",
        ).forEach { assertThrows(IllegalArgumentException::class.java) { E2eeProtocol.validateSdp(it) } }
    }

    @Test
    fun chunksFramePacketsInWireSize() {
        val packet = ByteArray(20_000) { it.toByte() }
        val chunks = E2eeProtocol.chunks(7, packet).toList()
        assertEquals(E2eeProtocol.wireSize(packet.size), chunks.sumOf { it.size }.toLong())
        val header = ByteBuffer.wrap(chunks[1]).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RPF1", String(chunks[1], 0, 4))
        // The 16-byte header is RPF1 and then three little-endian ints: here 7, the packet length
        // 20_000, and 16_368 in the second chunk.
        assertEquals(listOf(7, 20_000, 16_368), List(3) { header.getInt(4 + it * 4) })
        // Dropping each 16-byte header and joining the rest gives the packet back in order.
        assertArrayEquals(packet, chunks.flatMap { it.drop(16) }.toByteArray())
    }

    @Test
    fun screenFramePacketIsHeaderLengthHeaderAndJpeg() {
        val packet = encodeScreenFramePacket("{\"w\":2}", byteArrayOf(-1, -40)).toByteArray()
        // A little-endian int holding the JSON length (7) comes first, then the JSON, then the
        // JPEG bytes, which start 0xFF 0xD8.
        assertArrayEquals(byteArrayOf(7, 0, 0, 0) + "{\"w\":2}".toByteArray() + byteArrayOf(-1, -40), packet)
    }
}
