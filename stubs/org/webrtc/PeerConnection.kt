/*
 * Replacement for Android's WebRTC API (org.webrtc): the peer connection members this project
 * calls, handed on to webrtc-java's RTCPeerConnection. Enums are mapped by name.
 */
package org.webrtc

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.PeerConnectionObserver
import dev.onvoid.webrtc.RTCAnswerOptions
import dev.onvoid.webrtc.RTCConfiguration as HandedOnConfiguration
import dev.onvoid.webrtc.RTCDataChannel
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCIceConnectionState
import dev.onvoid.webrtc.RTCIceGatheringState
import dev.onvoid.webrtc.RTCIceServer
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCPeerConnectionIceErrorEvent
import dev.onvoid.webrtc.RTCPeerConnectionState
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.RTCSignalingState
import dev.onvoid.webrtc.SetSessionDescriptionObserver

// webrtc-java spells Android's PRANSWER as PR_ANSWER.
internal inline fun <reified T : Enum<T>> Enum<*>.mapped(): T = enumValueOf(name.replace("PR_ANSWER", "PRANSWER"))

private fun RTCSessionDescription.handedBack() = SessionDescription(sdpType.mapped(), sdp)

private fun RTCIceCandidate.handedBack() = IceCandidate(sdp, serverUrl)

class PeerConnection internal constructor(private val peer: RTCPeerConnection) {
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    // Only RELAY and ALL exist here, while Android's enum also has NONE and NOHOST.
    enum class IceTransportsType { RELAY, ALL }
    // webrtc-java always uses the unified plan and gathers once: these two settings stay unused.
    enum class SdpSemantics { UNIFIED_PLAN }
    enum class ContinualGatheringPolicy { GATHER_ONCE }

    class IceServer(val urls: List<String>)

    class RTCConfiguration(val iceServers: List<IceServer>) {
        var sdpSemantics = SdpSemantics.UNIFIED_PLAN
        var continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
        var iceTransportsType = IceTransportsType.ALL

        internal fun handedOn() = HandedOnConfiguration().also { configuration ->
            configuration.iceServers = iceServers.map { server -> RTCIceServer().apply { urls = server.urls } }
            configuration.iceTransportPolicy = iceTransportsType.mapped()
        }
    }

    interface Observer {
        fun onSignalingChange(state: SignalingState)
        fun onIceConnectionChange(state: IceConnectionState)
        fun onConnectionChange(state: PeerConnectionState)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(state: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidateError(event: IceCandidateErrorEvent)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>)
        // webrtc-java reports no selected candidate pair, so this is never called.
        fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(value: DataChannel)
        fun onRenegotiationNeeded()
    }

    val localDescription: SessionDescription?
        get() = peer.localDescription?.handedBack()

    fun iceGatheringState(): IceGatheringState = peer.iceGatheringState.mapped()

    fun setRemoteDescription(observer: SdpObserver, description: SessionDescription) =
        peer.setRemoteDescription(description.handedOn(), observer.setter())

    fun setLocalDescription(observer: SdpObserver, description: SessionDescription) =
        peer.setLocalDescription(description.handedOn(), observer.setter())

    // The constraints are ignored and default answer options are used, unlike Android, which
    // passes the constraints into creating the answer.
    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) =
        peer.createAnswer(RTCAnswerOptions(), object : CreateSessionDescriptionObserver {
            override fun onSuccess(description: RTCSessionDescription) =
                observer.onCreateSuccess(description.handedBack())
            override fun onFailure(error: String) = observer.onCreateFailure(error)
        })

    fun close() = peer.close()

    // webrtc-java releases the peer in close.
    fun dispose() = Unit

    private fun SdpObserver.setter() = object : SetSessionDescriptionObserver {
        override fun onSuccess() = onSetSuccess()
        override fun onFailure(error: String) = onSetFailure(error)
    }
}

internal fun PeerConnection.Observer.handedOn() = object : PeerConnectionObserver {
    override fun onSignalingChange(state: RTCSignalingState) = this@handedOn.onSignalingChange(state.mapped())
    override fun onIceConnectionChange(state: RTCIceConnectionState) = this@handedOn.onIceConnectionChange(state.mapped())
    override fun onConnectionChange(state: RTCPeerConnectionState) = this@handedOn.onConnectionChange(state.mapped())
    override fun onIceConnectionReceivingChange(receiving: Boolean) = this@handedOn.onIceConnectionReceivingChange(receiving)
    override fun onIceGatheringChange(state: RTCIceGatheringState) = this@handedOn.onIceGatheringChange(state.mapped())
    override fun onIceCandidate(candidate: RTCIceCandidate) = this@handedOn.onIceCandidate(candidate.handedBack())
    override fun onIceCandidateError(event: RTCPeerConnectionIceErrorEvent) =
        this@handedOn.onIceCandidateError(IceCandidateErrorEvent(event.url, event.errorCode))
    override fun onIceCandidatesRemoved(candidates: Array<RTCIceCandidate>) =
        this@handedOn.onIceCandidatesRemoved(candidates.map { it.handedBack() }.toTypedArray())
    // These hand over a new empty MediaStream, not the stream webrtc-java reported, unlike
    // Android, whose callbacks pass the actual stream.
    override fun onAddStream(stream: dev.onvoid.webrtc.media.MediaStream) = this@handedOn.onAddStream(MediaStream())
    override fun onRemoveStream(stream: dev.onvoid.webrtc.media.MediaStream) = this@handedOn.onRemoveStream(MediaStream())
    override fun onDataChannel(channel: RTCDataChannel) = this@handedOn.onDataChannel(DataChannel(channel))
    override fun onRenegotiationNeeded() = this@handedOn.onRenegotiationNeeded()
}
