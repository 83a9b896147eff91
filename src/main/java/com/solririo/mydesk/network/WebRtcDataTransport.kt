/*
 * Builds one Android peer connection that only answers an offer. acceptOffer sets the remote
 * description, then creates and sets the answer, and publishAnswer hands the answer SDP to
 * onAnswer once ICE gathering is COMPLETE and IceAnswerWindow stops asking for a delay. WebRTC
 * callbacks arrive on WebRTC threads and are mostly reposted to the main-looper handler, which
 * owns channel, answerPublished and opened. The transport opens only when the answer is published
 * and the single accepted data channel reports OPEN, in either order. Incoming text is size-capped
 * and queue-capped before it reaches onInput, outgoing frames pass through canSend and sendBinary,
 * and every error goes through fail, which closes once and reports one reason.
 */
package com.solririo.mydesk.network

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.webrtc.CandidatePairChangeEvent
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.IceCandidateErrorEvent
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Answers a WebRTC offer and carries text input and binary frames over one data channel on Android.
 */
internal class WebRtcDataTransport(
    context: Context,
    iceServers: List<PeerConnection.IceServer>,
    label: String,
    private val onAnswer: (String) -> Unit,
    private val onOpen: () -> Unit,
    internal val onInput: (String) -> Unit,
    private val onFailure: (String) -> Unit,
    relayOnly: Boolean = false,
) {
    companion object {
        /** Maximum accepted input message size. */
        const val MAX_INPUT_BYTES: Int = 64 * 1_024

        /** Largest binary message size accepted by canSend. */
        const val MAX_FRAME_BYTES: Int = 8 * 1_024 * 1_024

        /** Backpressure level where frame sending pauses. */
        const val MAX_BUFFER_BYTES: Long = 2 * 1_024 * 1_024

        /** Most input messages waiting for the main thread before the transport fails. */
        private const val MAX_INPUT_MESSAGES: Int = 32

        /** Most input payload bytes waiting for the main thread before the transport fails. */
        private const val MAX_INPUT_PAYLOAD_BYTES: Int = 256 * 1_024

        /** How long the transport may stay unopened before it fails. */
        private const val OPEN_TIMEOUT_MILLIS: Long = 60_000

        /** Whether WebRTC has already been initialized in this process. */
        private var initialized = false

        /** Initializes the Android WebRTC runtime once, before any peer factory is created. */
        @Synchronized
        private fun initialize(context: Context) {
            // The flag is guarded by @Synchronized on the companion, so two transports built at
            // once still initialize the runtime only once per process.
            if (initialized) return
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                    .setEnableInternalTracer(false)
                    .createInitializationOptions(),
            )
            initialized = true
        }
    }

    /** Label the remote data channel must carry to be accepted. */
    private val label = label

    /** Main-thread handler that runs all transport state changes. */
    private val main = Handler(Looper.getMainLooper())

    /** Set once the first failure is queued, so failure is reported only once. */
    internal val failureQueued = AtomicBoolean(false)

    /** Optional ICE debug trace for this peer. */
    private val trace = iceDebugLog.peer(relayOnly)

    /** Decides how long to hold the local answer before publishing it. */
    private val answerWindow =
        IceAnswerWindow(iceServers.flatMap { it.urls }, relayOnly)

    /** Re-checks on the main thread whether the answer can be published. */
    private val recheckAnswer = Runnable { publishAnswer() }

    /** Counts input messages that have left WebRTC but not finished on the main thread. */
    internal val queuedInputMessages = AtomicInteger(0)

    /** Counts the payload bytes represented by the same pre-delivery input messages. */
    internal val queuedInputBytes = AtomicInteger(0)

    /**
     * This init sits above the factory property because Kotlin runs initializers in textual order,
     * so the runtime is initialized before PeerConnectionFactory.builder runs.
     */
    init {
        initialize(context)
    }

    /** Factory that owns the native WebRTC resources of this peer. */
    private val factory = PeerConnectionFactory.builder().createPeerConnectionFactory()

    /** Peer connection that answers the remote offer. */
    private val peer =
        factory.createPeerConnection(
            PeerConnection.RTCConfiguration(iceServers).apply {
                sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                // With GATHER_ONCE, gathering finishes once, so the COMPLETE state that
                // publishAnswer requires can be reached.
                continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
                if (relayOnly) {
                    // relayOnly limits candidates to relay servers. The same flag also goes to
                    // IceAnswerWindow and the trace.
                    iceTransportsType = PeerConnection.IceTransportsType.RELAY
                }
            },
            object : PeerConnection.Observer {
                override fun onIceCandidate(candidate: IceCandidate) {
                    trace?.candidate(candidate.sdp, candidate.serverUrl)
                    // Each new candidate re-runs publishAnswer on main. That call returns early
                    // until gathering is COMPLETE.
                    main.post { publishAnswer() }
                }

                override fun onIceCandidateError(event: IceCandidateErrorEvent) {
                    trace?.error(event.url, event.errorCode)
                }

                override fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent) {
                    trace?.selected(event.local.sdp, event.remote.sdp)
                }

                override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {
                    trace?.removed(candidates.size)
                    // Posts the shared recheckAnswer Runnable, so the removeCallbacks at the top
                    // of publishAnswer can drop it along with any delayed recheck.
                    main.post(recheckAnswer)
                }

                // The transport carries data only, so any incoming media stream ends the session.
                override fun onAddStream(stream: MediaStream) = fail("unexpected_media")

                override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
                    trace?.ice(state)
                    // Both ICE and peer-connection states are watched. Whichever reports FAILED,
                    // DISCONNECTED or CLOSED first wins, and fail ignores the second report.
                    if (
                        state == PeerConnection.IceConnectionState.FAILED ||
                        state == PeerConnection.IceConnectionState.DISCONNECTED ||
                        state == PeerConnection.IceConnectionState.CLOSED
                    ) {
                        fail("peer_disconnected")
                    }
                }

                override fun onConnectionChange(state: PeerConnection.PeerConnectionState) {
                    trace?.connection(state)
                    if (
                        state == PeerConnection.PeerConnectionState.FAILED ||
                        state == PeerConnection.PeerConnectionState.DISCONNECTED ||
                        state == PeerConnection.PeerConnectionState.CLOSED
                    ) {
                        fail("peer_disconnected")
                    }
                }

                override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit

                override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {
                    trace?.gathering(state)
                    if (state == PeerConnection.IceGatheringState.COMPLETE) {
                        main.post { publishAnswer() }
                    }
                }

                override fun onSignalingChange(state: PeerConnection.SignalingState) = Unit

                override fun onDataChannel(value: DataChannel) {
                    // Handled on main because channel is read and written only there.
                    main.post {
                        // A channel that arrives after close is released without reporting a
                        // failure, since the session has already ended.
                        if (closed) {
                            value.close()
                            value.dispose()
                            return@post
                        }
                        // Only one channel is accepted per transport, and its label must match the
                        // constructor label. A second channel or a wrong label is released and
                        // ends the session with unexpected_channel.
                        if (channel != null || value.label() != this@WebRtcDataTransport.label) {
                            value.close()
                            value.dispose()
                            return@post fail("unexpected_channel")
                        }
                        channel = value
                        value.registerObserver(
                            object : DataChannel.Observer {
                                override fun onBufferedAmountChange(previousAmount: Long) = Unit

                                override fun onStateChange() {
                                    main.post { channelState() }
                                }

                                override fun onMessage(buffer: DataChannel.Buffer) {
                                    // This callback runs on a WebRTC thread, so it reads only the
                                    // volatile closed flag and the atomic counters.
                                    if (closed || failureQueued.get()) return@onMessage
                                    val size = buffer.data.remaining()
                                    // Inbound messages must be text. A 65,537-byte message is
                                    // rejected, while one of exactly 65,536 bytes passes.
                                    if (
                                        buffer.binary ||
                                        size > MAX_INPUT_BYTES
                                    ) {
                                        return@onMessage fail("invalid_input")
                                    }
                                    // Payload retention is capped before the UTF-8 decode.
                                    val count = queuedInputMessages.incrementAndGet()
                                    // The slot is reserved before the limits are compared, so
                                    // concurrent arrivals cannot both slip under them.
                                    val byteCount = queuedInputBytes.addAndGet(size)
                                    // For example, four queued 65,536-byte messages total 262,144
                                    // and pass, but any fifth message pushes byteCount past
                                    // 262,144 and fails. A 33rd queued message fails the same way.
                                    if (count > MAX_INPUT_MESSAGES || byteCount > MAX_INPUT_PAYLOAD_BYTES) {
                                        // A rejected message undoes its own reservation, so the
                                        // counters keep matching what main still holds.
                                        queuedInputMessages.decrementAndGet()
                                        queuedInputBytes.addAndGet(-size)
                                        return@onMessage fail("input_backpressure")
                                    }
                                    // The payload is copied so the posted block owns its own bytes
                                    // instead of reading buffer later.
                                    val bytes = ByteArray(size)
                                    buffer.data.get(bytes)
                                    main.post {
                                        try {
                                            // Messages that arrive before opened, meaning before
                                            // the answer is published and the channel is OPEN, are
                                            // dropped. They still release their reservation in
                                            // finally.
                                            if (closed || failureQueued.get() || !opened) return@post
                                            // A fresh CharsetDecoder reports malformed input by
                                            // throwing, so invalid UTF-8 ends the session instead
                                            // of becoming replacement characters. An exception
                                            // thrown by onInput is caught the same way and also
                                            // reported as invalid_input.
                                            val decoder = Charsets.UTF_8.newDecoder()
                                            try {
                                                onInput(
                                                    decoder.decode(ByteBuffer.wrap(bytes)).toString(),
                                                )
                                            } catch (_: Exception) {
                                                fail("invalid_input")
                                            }
                                        } finally {
                                            // finally runs on every path, including the early
                                            // return, so each reserved message is released exactly
                                            // once.
                                            queuedInputMessages.decrementAndGet()
                                            queuedInputBytes.addAndGet(-size)
                                        }
                                    }
                                }
                            },
                        )
                        // Checks the state at once, because the channel may already be OPEN when
                        // it is handed over.
                        channelState()
                    }
                }

                override fun onRenegotiationNeeded() = Unit

                override fun onRemoveStream(stream: MediaStream) = Unit
            },
        ) ?: run {
            // If createPeerConnection returns null, the factory is disposed before throwing, so a
            // failed constructor leaves no native factory behind.
            factory.dispose()
            error("Unable to create WebRTC peer")
        }

    /** The accepted remote data channel, once one has arrived. */
    private var channel: DataChannel? = null

    /** Whether the local answer has already been handed to onAnswer. */
    private var answerPublished = false

    /** Whether the data channel opened after the answer was published. */
    private var opened = false

    /** Set once the transport is closed; later callbacks are ignored. */
    @Volatile
    internal var closed = false

    /**
     * Chains setRemoteDescription, then createAnswer, then setLocalDescription. Each step starts
     * only from the previous observer's main-thread success callback, and any failure ends the
     * session with sdp_failure. check throws IllegalStateException once the transport is closed.
     */
    fun acceptOffer(sdp: String) {
        check(!closed)
        peer.setRemoteDescription(
            observer(
                onSet = {
                    peer.createAnswer(
                        observer(onCreate = {
                            peer.setLocalDescription(
                                observer(
                                    onSet = {
                                        publishAnswer()
                                    },
                                ),
                                it,
                            )
                        }),
                        MediaConstraints(),
                    )
                },
            ),
            SessionDescription(SessionDescription.Type.OFFER, sdp),
        )
    }

    /** Bridges WebRTC's asynchronous SDP callbacks back to the main thread. */
    private fun observer(
        onCreate: (SessionDescription) -> Unit = {},
        onSet: () -> Unit = {},
    ): SdpObserver =
        object : SdpObserver {
            override fun onCreateSuccess(value: SessionDescription) {
                // Success callbacks are posted to main and dropped after close, so later steps
                // never touch a disposed peer.
                main.post { if (!closed) onCreate(value) }
            }

            override fun onSetSuccess() {
                main.post { if (!closed) onSet() }
            }

            // Failures skip the main hop because fail already queues its work onto main.
            override fun onCreateFailure(error: String) = fail("sdp_failure")

            override fun onSetFailure(error: String) = fail("sdp_failure")
        }

    /** Publishes the local answer once gathering is complete and the answer window allows it. */
    private fun publishAnswer() {
        // Cancels any pending delayed recheck first, so at most one is ever scheduled.
        main.removeCallbacks(recheckAnswer)
        if (closed || failureQueued.get() || answerPublished) return
        // Candidate and removal events can call this before gathering ends, and those calls return
        // here.
        if (peer.iceGatheringState() != PeerConnection.IceGatheringState.COMPLETE) return
        val value = peer.localDescription ?: return
        if (value.type != SessionDescription.Type.ANSWER) return
        // A null delay returns without scheduling anything. A later candidate, removal or
        // gathering callback must call again.
        val wait =
            answerWindow.delayMs(value.description, SystemClock.elapsedRealtime())
                ?: return
        // For example, a delay of 1,500 ms posts recheckAnswer, which re-runs every check at that
        // time.
        if (wait > 0) {
            main.postDelayed(recheckAnswer, wait)
            return
        }
        // Set before onAnswer, so a re-entrant call cannot publish twice.
        answerPublished = true
        trace?.snapshot(value.description)
        onAnswer(value.description)
        // If the channel opened before the answer was published, opened is set here.
        channelState()
    }

    /** Opens the transport once the answer is published and the data channel is open. */
    internal fun channelState() {
        if (closed) return
        // A null channel falls into else and waits for onDataChannel.
        when (channel?.state()) {
            DataChannel.State.OPEN -> {
                if (!opened && answerPublished) {
                    opened = true
                    onOpen()
                }
            }
            // A channel closing at any time, even before it opened, ends the session with
            // peer_closed.
            DataChannel.State.CLOSING,
            DataChannel.State.CLOSED,
            -> fail("peer_closed")
            else -> Unit
        }
    }

    /** Whether a binary message of this size fits the open channel right now. */
    fun canSend(bytes: Int): Boolean =
        !closed &&
            !failureQueued.get() &&
            opened &&
            bytes in 1..MAX_FRAME_BYTES &&
            channel?.state() == DataChannel.State.OPEN &&
            (channel?.bufferedAmount() ?: Long.MAX_VALUE) + bytes <= MAX_BUFFER_BYTES

    /** Sends one binary message; callers should check canSend first. */
    fun sendBinary(bytes: ByteArray): Boolean {
        // The size and buffered-amount limits live only in canSend. This method checks only the
        // closed, failure and open state.
        if (closed || failureQueued.get() || !opened) return false
        if (channel?.state() != DataChannel.State.OPEN) return false
        // A null channel or a false result from send both return false.
        return channel?.send(DataChannel.Buffer(ByteBuffer.wrap(bytes), true)) == true
    }

    /** Converts transport problems into one queued session ending. */
    internal fun fail(reason: String) {
        // compareAndSet lets only the first reason win, from any thread. Every later call returns
        // here.
        if (!failureQueued.compareAndSet(false, true)) return
        main.post {
            // If close was called directly first, the queued failure is skipped and onFailure is
            // never invoked.
            if (!closed) {
                // close runs before onFailure, so the callback sees an already closed transport.
                close()
                onFailure(reason)
            }
        }
    }

    /** Closes the data channel before closing and disposing the peer. */
    fun close() {
        if (closed) return
        // Mark closed first so a repeated close returns early and queued callbacks are ignored.
        closed = true
        opened = false
        // Drops every pending post on this handler, including recheckAnswer, the open timeout and
        // queued input blocks.
        main.removeCallbacksAndMessages(null)
        // The observer is unregistered before closing, so the channel's own transition to CLOSED
        // does not call back into channelState.
        channel?.run {
            unregisterObserver()
            close()
            dispose()
        }
        channel = null
        trace?.snapshot(peer.localDescription?.description.orEmpty(), true)
        // The peer is closed and disposed before the factory that created it.
        peer.close()
        peer.dispose()
        factory.dispose()
    }

    /**
     * Placed last so the timer is armed only after the peer and all fields exist.
     */
    init {
        main.postDelayed(
            {
                // After 60,000 ms, a transport that has neither opened nor closed fails with
                // peer_timeout. close cancels this timer through removeCallbacksAndMessages.
                if (!closed && !opened) fail("peer_timeout")
            },
            OPEN_TIMEOUT_MILLIS,
        )
    }
}
