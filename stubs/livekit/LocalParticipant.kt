// Stand-in do SDK Android do LiveKit, sem rede nem WebRTC (ver README).
package io.livekit.android.room.participant

import android.content.Intent
import android.util.Log
import io.livekit.android.room.Room
import io.livekit.android.room.track.VideoEncoding
import livekit.org.webrtc.RtpParameters

class LocalParticipant(private val room: Room) {
    /** A permissao de captura da tela publicada; null = tela fora. */
    var tela: Intent? = null
        private set
    var microfone = false
        private set

    suspend fun setScreenShareEnabled(enabled: Boolean, mediaProjectionPermissionResultData: Intent?) {
        publicar("tela", enabled)
        tela = if (enabled) mediaProjectionPermissionResultData else null
    }

    suspend fun setMicrophoneEnabled(enabled: Boolean) {
        publicar("microfone", enabled)
        microfone = enabled
    }

    fun setVideoTrackPublishDefaults(defaults: VideoTrackPublishDefaults) {
        Log.i("LiveKit", "padroes de video: $defaults")
    }

    /**
     * Enabling here only logs, while the LiveKit SDK captures and publishes a real track to the
     * room.
     */
    private fun publicar(faixa: String, ligar: Boolean) {
        if (ligar) check(room.state == Room.State.CONNECTED) { "sala nao conectada" }
        Log.i("LiveKit", "$faixa: " + if (ligar) "publicando" else "fora")
    }
}

data class VideoTrackPublishDefaults(
    val videoEncoding: VideoEncoding,
    val simulcast: Boolean,
    val degradationPreference: RtpParameters.DegradationPreference,
)
