// Stand-in do SDK Android do LiveKit, sem rede nem WebRTC (ver README).
package io.livekit.android.room

import android.util.Log
import io.livekit.android.room.participant.LocalParticipant

/** Guarda o estado da sala e registra cada passo no log; o participante guarda o que publica. */
class Room {
    enum class State { CONNECTED, DISCONNECTED }

    var state = State.DISCONNECTED
        private set
    val localParticipant = LocalParticipant(this)

    suspend fun connect(url: String, token: String) {
        state = State.CONNECTED
        Log.i("LiveKit", "sala conectada em $url")
    }

    fun disconnect() {
        state = State.DISCONNECTED
        Log.i("LiveKit", "sala desconectada")
    }
}
