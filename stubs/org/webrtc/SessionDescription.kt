/*
 * Replacement for Android's WebRTC API (org.webrtc): the plain value and callback types this
 * project uses, as webrtc-java hands them on.
 */
package org.webrtc

import dev.onvoid.webrtc.RTCSessionDescription

class SessionDescription(val type: Type, val description: String) {
    enum class Type { OFFER, ANSWER }

    internal fun handedOn() = RTCSessionDescription(type.mapped(), description)
}

interface SdpObserver {
    fun onCreateSuccess(value: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

class IceCandidate internal constructor(val sdp: String, val serverUrl: String?)

class IceCandidateErrorEvent internal constructor(val url: String?, val errorCode: Int)

class CandidatePairChangeEvent internal constructor(val local: IceCandidate, val remote: IceCandidate)

class MediaStream internal constructor()

class MediaConstraints
