// Stand-in do SDK Android do LiveKit, sem rede nem WebRTC (ver README).
package livekit.org.webrtc

class RtpParameters {
    enum class DegradationPreference { MAINTAIN_RESOLUTION }
}
