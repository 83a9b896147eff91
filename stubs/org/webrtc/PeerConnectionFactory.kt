/*
 * Replacement for Android's WebRTC API (org.webrtc), whose native library can't load on the JVM:
 * the members this project calls, handed on to webrtc-java. The factory uses webrtc-java's
 * headless audio module, as these machines have no audio device.
 */
package org.webrtc

import android.content.Context
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule

class PeerConnectionFactory private constructor() {
    private val audio = HeadlessAudioDeviceModule()
    private val factory = dev.onvoid.webrtc.PeerConnectionFactory(audio)

    fun createPeerConnection(configuration: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        factory.createPeerConnection(configuration.handedOn(), observer.handedOn())?.let(::PeerConnection)

    fun dispose() {
        factory.dispose()
        audio.dispose()
    }

    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            // webrtc-java has no internal tracer: the setting stays unused.
            fun setEnableInternalTracer(enable: Boolean) = this

            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            @JvmStatic fun builder(context: Context) = Builder()
        }
    }

    class Builder internal constructor() {
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    companion object {
        // webrtc-java loads its native library by itself.
        @JvmStatic fun initialize(options: InitializationOptions) = Unit

        @JvmStatic fun builder() = Builder()
    }
}
