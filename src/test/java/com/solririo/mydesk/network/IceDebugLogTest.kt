/*
 * Tests IceDebugLog with a clock the test sets and an executor that runs each write at once, so
 * the file can be read straight after every call. Each line is prefixed with the milliseconds
 * since start, and status gives OFF, EXPIRED, FULL, DELETED or ERROR as the case may be.
 */
package com.solririo.mydesk.network

import java.io.File
import java.nio.file.Files
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.webrtc.PeerConnection

class IceDebugLogTest {
    private var now = 0L
    private val log = IceDebugLog({ now }, Executor { it.run() })
    private val directory = Files.createTempDirectory("ice").toFile()
    private val file = File(directory, IceDebugLog.FILE_NAME)

    @Test
    fun recordsPeerEventsUntilStopped() {
        log.start(directory)
        now = 5
        val peer = log.peer(relayOnly = false)!!
        // A TURN URL with transport=tcp is logged as source=turn-tcp.
        peer.candidate("a=candidate:1 1 tcp 1 local 9 typ relay", "turn:turn.example?transport=tcp")
        peer.ice(PeerConnection.IceConnectionState.CONNECTED)
        // snapshot counts the candidate kinds in an answer, here one host.
        peer.snapshot("a=candidate:1 1 udp 1 local 9 typ host\n")
        log.stop()
        // Events after stop are not written, and the status goes back to OFF.
        peer.removed(1)
        assertEquals(
            listOf(
                "+0 start", "+5 peer=1 begin relayOnly=false", "+5 peer=1 candidate=relay source=turn-tcp",
                "+5 peer=1 ice=CONNECTED", "+5 peer=1 answer host=1", "+5 stop",
            ),
            file.readLines()
        )
        assertEquals(IceDebugLog.Status.OFF, log.status())
    }

    @Test
    fun expiresAfterFifteenMinutes() {
        log.start(directory)
        // Exactly DURATION_MS after start already counts as expired, and no peer logger is handed
        // out.
        now = IceDebugLog.DURATION_MS
        assertEquals(IceDebugLog.Status.EXPIRED, log.status())
        assertNull(log.peer(relayOnly = true))
    }

    @Test
    fun stopsWritingAtTheSizeCap() {
        log.start(directory)
        val peer = log.peer(relayOnly = false)!!
        // 10_000 lines overflow the cap. Writing stops short of MAX_BYTES and the status becomes
        // FULL.
        repeat(10_000) { peer.removed(it) }
        assertEquals(IceDebugLog.Status.FULL, log.status())
        assertTrue(file.length() <= IceDebugLog.MAX_BYTES)
    }

    @Test
    fun deleteRemovesTheFile() {
        log.start(directory)
        log.delete(directory)
        assertFalse(file.exists())
        assertEquals(IceDebugLog.Status.DELETED, log.status())
        // Deleting with no directory fails and the status becomes ERROR.
        log.delete(null)
        assertEquals(IceDebugLog.Status.ERROR, log.status())
    }
}
