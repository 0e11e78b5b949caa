// Stand-in do SDK Android do LiveKit, sem rede nem WebRTC (ver README).
package io.livekit.android.room.track

data class VideoEncoding(val maxBitrate: Int, val maxFps: Int)
