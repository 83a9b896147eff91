/*
 * Runs WebRtcDataTransport against a real webrtc-java peer that plays the browser, all in one JVM.
 * connect opens the browser's channel, waits until its ICE gathering is complete, hands that offer
 * to the transport, waits for the answer from its callback and applies it. The transport's
 * callbacks fill answers, opens, inputs and failures. until polls them and idles the Robolectric
 * main looper on every pass, so that work posted there runs. close releases the browser peer, then
 * the factory, then the audio module.
 */
package com.solririo.mydesk.network

import android.os.Looper
import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.PeerConnectionObserver
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.RTCDataChannel
import dev.onvoid.webrtc.RTCDataChannelBuffer
import dev.onvoid.webrtc.RTCDataChannelInit
import dev.onvoid.webrtc.RTCDataChannelObserver
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCIceGatheringState
import dev.onvoid.webrtc.RTCOfferOptions
import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.SetSessionDescriptionObserver
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Plays the browser with webrtc-java: it opens a data channel and offers it to the transport. */
@RunWith(RobolectricTestRunner::class)
class WebRtcDataTransportTest {
    /**
     * A headless audio module lets the factory start without sound hardware.
     */
    private val audio = HeadlessAudioDeviceModule()
    private val factory = PeerConnectionFactory(audio)
    /**
     * Volatile because a WebRTC thread sets it while until reads it on the test thread.
     */
    @Volatile private var gathered = false
    private val browser = factory.createPeerConnection(RTCConfiguration(), object : PeerConnectionObserver {
        override fun onIceCandidate(candidate: RTCIceCandidate) = Unit
        override fun onIceGatheringChange(state: RTCIceGatheringState) {
            gathered = state == RTCIceGatheringState.COMPLETE
        }
    })
    private val received = ByteArrayOutputStream()
    private val answers = mutableListOf<String>()
    private val inputs = mutableListOf<String>()
    private val failures = mutableListOf<String>()
    private var opens = 0

    private fun until(condition: () -> Boolean) {
        // Gives up after 20 seconds by failing check with "timed out".
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun connect(label: String): Pair<WebRtcDataTransport, RTCDataChannel> {
        val channel = browser.createDataChannel(label, RTCDataChannelInit())
        channel.registerObserver(object : RTCDataChannelObserver {
            override fun onBufferedAmountChange(previousAmount: Long) = Unit
            override fun onStateChange() = Unit
            override fun onMessage(buffer: RTCDataChannelBuffer) {
                // Locked because messages arrive on a WebRTC thread while the test reads the same
                // stream.
                synchronized(received) { received.write(ByteArray(buffer.data.remaining()).also { buffer.data.get(it) }) }
            }
        })
        browser.createOffer(RTCOfferOptions(), object : CreateSessionDescriptionObserver {
            override fun onSuccess(description: RTCSessionDescription) = browser.setLocalDescription(description, setter)
            override fun onFailure(error: String) = error(error)
        })
        // The candidates found by the end of gathering are in the local description, and the offer
        // is not sent before that.
        until { gathered }
        val transport = WebRtcDataTransport(
            RuntimeEnvironment.getApplication(), emptyList(), "input",
            { answers += it }, { opens++ }, { inputs += it }, { failures += it },
        )
        transport.acceptOffer(browser.localDescription.sdp)
        until { answers.isNotEmpty() }
        // single also checks that exactly one answer came back.
        browser.setRemoteDescription(RTCSessionDescription(RTCSdpType.ANSWER, answers.single()), setter)
        return transport to channel
    }

    private val setter = object : SetSessionDescriptionObserver {
        override fun onSuccess() = Unit
        override fun onFailure(error: String) = error(error)
    }

    @After
    fun close() {
        browser.close()
        factory.dispose()
        audio.dispose()
    }

    @Test
    fun answersOpensAndCarriesInputAndFrames() {
        val directory = Files.createTempDirectory("ice").toFile()
        // Starts the shared iceDebugLog so the transport's peer events are written to this
        // directory.
        iceDebugLog.start(directory)
        val (transport, channel) = connect("input")
        E2eeProtocol.validateSdp(answers.single())
        until { opens == 1 }
        channel.send(RTCDataChannelBuffer(ByteBuffer.wrap("key A".toByteArray()), false))
        until { inputs == listOf("key A") }
        val chunks = E2eeProtocol.chunks(1, encodeScreenFramePacket("{}", ByteArray(30_000) { it.toByte() }).toByteArray()).toList()
        // Every chunk is checked with canSend and then sent. The browser must receive exactly
        // their joined bytes, in order.
        chunks.forEach { assertTrue(transport.canSend(it.size) && transport.sendBinary(it)) }
        until { synchronized(received) { received.size() } == chunks.sumOf { it.size } }
        assertArrayEquals(chunks.reduce(ByteArray::plus), received.toByteArray())
        transport.close()
        iceDebugLog.stop()
        // The stop line can arrive after stop returns, so the file is read only once it is there.
        until { File(directory, IceDebugLog.FILE_NAME).readText().contains("stop") }
        val log = File(directory, IceDebugLog.FILE_NAME).readText()
        listOf("peer=1 begin", "candidate=host", "gathering=COMPLETE", "answer host=", "close host=").forEach { assertTrue(log, it in log) }
        // A short pause and an idle let any late callback land, so a failure or a second open
        // after close would still be caught.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<String>(), failures)
        assertEquals(1, opens)
    }

    @Test
    fun anotherChannelLabelEndsTheSession() {
        // A channel labelled other than "input" ends the session with unexpected_channel, and the
        // transport refuses to send afterwards.
        val (transport, _) = connect("other")
        until { failures.isNotEmpty() }
        assertEquals(listOf("unexpected_channel"), failures)
        assertFalse(transport.canSend(1))
    }

    @Test
    fun binaryInputEndsTheSessionOnce() {
        val (transport, channel) = connect("input")
        until { opens == 1 }
        // Two binary messages are sent, yet only one failure may be reported.
        channel.send(RTCDataChannelBuffer(ByteBuffer.wrap(byteArrayOf(1)), true))
        channel.send(RTCDataChannelBuffer(ByteBuffer.wrap(byteArrayOf(2)), true))
        until { failures.isNotEmpty() }
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("invalid_input"), failures)
        assertFalse(transport.canSend(1))
    }
}
