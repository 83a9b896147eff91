/*
 * Packs a 4-byte little-endian header length, the UTF-8 header, then the JPEG bytes.
 */
package com.solririo.mydesk.network

import okio.Buffer
import okio.ByteString

fun encodeScreenFramePacket(header: String, jpegBytes: ByteArray): ByteString {
    val bytes = header.toByteArray(Charsets.UTF_8)
    return Buffer().writeIntLe(bytes.size).write(bytes).write(jpegBytes).readByteString()
}
