/*
 * Replacement for Android's WebRTC API (org.webrtc): the data channel members this project calls,
 * handed on to webrtc-java's RTCDataChannel.
 */
package org.webrtc

import dev.onvoid.webrtc.RTCDataChannel
import dev.onvoid.webrtc.RTCDataChannelBuffer
import dev.onvoid.webrtc.RTCDataChannelObserver
import java.nio.ByteBuffer

class DataChannel internal constructor(private val channel: RTCDataChannel) {
    enum class State { CONNECTING, OPEN, CLOSING, CLOSED }

    class Buffer(val data: ByteBuffer, val binary: Boolean)

    interface Observer {
        fun onBufferedAmountChange(previousAmount: Long)
        fun onStateChange()
        fun onMessage(buffer: Buffer)
    }

    fun label(): String = channel.label

    fun state(): State = channel.state.mapped()

    fun bufferedAmount() = channel.bufferedAmount

    fun registerObserver(observer: Observer) = channel.registerObserver(object : RTCDataChannelObserver {
        override fun onBufferedAmountChange(previousAmount: Long) = observer.onBufferedAmountChange(previousAmount)
        override fun onStateChange() = observer.onStateChange()
        override fun onMessage(buffer: RTCDataChannelBuffer) = observer.onMessage(Buffer(buffer.data, buffer.binary))
    })

    fun unregisterObserver() = channel.unregisterObserver()

    fun send(buffer: Buffer) = runCatching { channel.send(RTCDataChannelBuffer(buffer.data, buffer.binary)) }.isSuccess

    fun close() = channel.close()

    // Like Android's, this drops only this side's reference. webrtc-java throws after dropping it
    // when its network thread still holds one for a moment, which that thread then frees.
    fun dispose() {
        try { channel.dispose() } catch (_: Error) { }
    }
}
