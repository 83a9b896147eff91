/*
 * Records timestamped ICE events for peer connections into one log file in a caller-given
 * directory, and stops recording after 15 minutes or 128 KiB. State changes happen under the
 * object's monitor, while file writes and deletes run on the writer executor. A generation
 * counter, raised by start and delete, stops old Peer recorders, pending failures and deletions
 * from changing newer state. start must run before peer returns a recorder.
 */
package com.solririo.mydesk.network

import android.os.SystemClock
import java.io.File
import java.io.IOException
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import org.webrtc.PeerConnection

class IceDebugLog(
    private val now: () -> Long,
    private val writer: Executor,
) {
    /**
     * EXPIRED is set only when status() is read; FULL and ERROR stay until the next start.
     */
    enum class Status { OFF, RECORDING, EXPIRED, FULL, ERROR, DELETING, DELETED }

    companion object {
        const val FILE_NAME = "remotepocket-ice.log"
        const val DURATION_MS = 15 * 60 * 1000L
        const val MAX_BYTES = 128 * 1024
    }

    /**
     * Captured by queued tasks and Peer closures, which act only while it is unchanged.
     */
    private var generation = 0
    private var peerCount = 0
    private var target: File? = null
    private var started = 0L
    /**
     * Bytes are counted when an entry is queued, before the write finishes.
     */
    private var used = 0
    private var state = Status.OFF

    @Synchronized fun status(): Status {
        // For example, started=1000 and now=901000 gives 900000 ≥ DURATION_MS, so the state
        // becomes EXPIRED.
        if (state == Status.RECORDING && now() - started >= DURATION_MS) state = Status.EXPIRED
        return state
    }

    @Synchronized fun start(directory: File?) {
        // Raised even when directory is null, so recorders from the earlier session stop.
        generation++
        if (directory == null) {
            state = Status.ERROR
            return
        }
        target = File(directory, FILE_NAME)
        started = now()
        used = 0
        peerCount = 0
        state = Status.RECORDING
        // reset overwrites any earlier file with this first entry.
        write("start", reset = true)
    }

    @Synchronized fun stop() {
        if (status() != Status.RECORDING) return
        write("stop")
        // write may have set FULL, and that state is kept.
        if (state == Status.RECORDING) state = Status.OFF
    }

    @Synchronized fun delete(directory: File?) {
        // State stays DELETING until the executor task finishes.
        val current = ++generation
        state = Status.DELETING
        val file = directory?.let { File(it, FILE_NAME) } ?: run {
            state = Status.ERROR
            return
        }
        writer.execute {
            // A file that is already absent also counts as deleted.
            val ok = runCatching { file.delete() || !file.exists() }.getOrDefault(false)
            synchronized(this) {
                // A later start or delete overrides this result.
                if (current == generation) state = if (ok) Status.DELETED else Status.ERROR
            }
        }
    }

    @Synchronized fun peer(relayOnly: Boolean): Peer? {
        if (status() != Status.RECORDING) return null
        val id = ++peerCount
        val captured = generation
        write("peer=$id begin relayOnly=$relayOnly")
        return Peer { event ->
            synchronized(this) {
                if (generation == captured && status() == Status.RECORDING) write("peer=$id $event")
            }
        }
    }

    class Peer(private val record: (String) -> Unit) {
        /**
         * "turn:host?transport=tcp" maps to turn-tcp, and a null url maps to unknown.
         */
        private fun source(url: String?) = when (url?.substringBefore(':')) {
            "stun", "stuns" -> "stun"
            "turn" -> if (url!!.contains("transport=tcp")) "turn-tcp" else "turn-udp"
            "turns" -> "turn-tls"
            else -> "unknown"
        }
        fun candidate(sdp: String, url: String?) = record("candidate=${iceCandidateKind(sdp)} source=${source(url)}")
        fun removed(count: Int) = record("removed=$count")
        fun error(url: String?, code: Int) = record("error=${source(url)} code=$code")
        fun selected(local: String, remote: String) =
            record("selected=${iceCandidateKind(local)}/${iceCandidateKind(remote)}")
        fun gathering(state: PeerConnection.IceGatheringState) = record("gathering=${state.name}")
        fun ice(state: PeerConnection.IceConnectionState) = record("ice=${state.name}")
        fun connection(state: PeerConnection.PeerConnectionState) = record("connection=${state.name}")
        fun snapshot(sdp: String, closing: Boolean = false) {
            // Builds space-separated kind=count pairs, and "empty" when there are no candidate
            // lines.
            val counts = sdp.lineSequence().filter { it.startsWith("a=candidate:") }
                .groupingBy { iceCandidateKind(it) }.eachCount()
                .entries.joinToString(" ") { "${it.key}=${it.value}" }
            record((if (closing) "close " else "answer ") + counts.ifEmpty { "empty" })
        }
    }

    private fun write(event: String, reset: Boolean = false) {
        // Has no target until a start call gets a directory.
        val file = target ?: return
        val captured = generation
        val entry = "+${now() - started} $event\n".toByteArray()
        // With used=131000, a 100-byte entry gives 131100 > 131072, so the state becomes FULL and
        // the entry is dropped.
        if (used + entry.size > MAX_BYTES) { state = Status.FULL; return }
        used += entry.size
        writer.execute {
            try { if (reset) file.writeBytes(entry) else file.appendBytes(entry) }
            catch (_: IOException) { failed(captured) }
            catch (_: SecurityException) { failed(captured) }
        }
    }

    /**
     * Failures from an earlier generation are ignored.
     */
    @Synchronized private fun failed(captured: Int) { if (captured == generation) state = Status.ERROR }
}

/**
 * With a single thread, queued writes run in the order they were submitted.
 */
val iceDebugLog = IceDebugLog(SystemClock::elapsedRealtime, Executors.newSingleThreadExecutor())
