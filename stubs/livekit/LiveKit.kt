// Stand-in do SDK Android do LiveKit, sem rede nem WebRTC (ver README).
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    fun create(appContext: Context): Room = Room()
}
