/*
 * Takes a session grant to ScreenShareService through up to two system prompts: microphone
 * permission first, only when it is not already held, then screen-capture consent. request opens
 * it in a new task carrying URL, token and session id as extras. If capture is granted, those
 * extras and the projection result data go to the service with ACTION_START_SHARE; otherwise the
 * service gets ACTION_CONSENT_DENIED. The activity finishes once the capture prompt returns,
 * whatever the answer.
 */
package com.dorvibex

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/**
 * Pede o consentimento da captura de tela.
 *
 * Antes da captura, pede a permissao de microfone se ela ainda nao foi dada.
 * Se o operador negar o audio, a captura de tela comeca normal, so sem audio.
 */
class ConsentActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_URL = "url"
        private const val EXTRA_TOKEN = "token"
        private const val EXTRA_SESSION = "session"

        /**
         * NEW_TASK is needed because the caller's context may not be an activity.
         */
        fun request(context: Context, livekitUrl: String, token: String, sessionId: String) {
            val i = Intent(context, ConsentActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(EXTRA_URL, livekitUrl)
                .putExtra(EXTRA_TOKEN, token)
                .putExtra(EXTRA_SESSION, sessionId)
            context.startActivity(i)
        }
    }

    /**
     * Launchers are fields because the Activity Result API requires registering them before the
     * activity is started.
     */
    private val pedirCaptura = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK && result.data != null) {
            val svc = Intent(this, ScreenShareService::class.java)
                .setAction(ScreenShareService.ACTION_START_SHARE)
                .putExtra(ScreenShareService.EXTRA_RESULT_DATA, result.data)
                .putExtra(ScreenShareService.EXTRA_LIVEKIT_URL, intent.getStringExtra(EXTRA_URL))
                .putExtra(ScreenShareService.EXTRA_TOKEN, intent.getStringExtra(EXTRA_TOKEN))
                .putExtra(ScreenShareService.EXTRA_SESSION_ID, intent.getStringExtra(EXTRA_SESSION))
            // From Android O, startForegroundService is used to start the service with
            // ACTION_START_SHARE; the denial below uses plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(svc)
            else startService(svc)
        } else {
            startService(Intent(this, ScreenShareService::class.java)
                .setAction(ScreenShareService.ACTION_CONSENT_DENIED))
        }
        finish()
    }

    private val pedirMicrofone = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        // Recusou: continua tudo, so o audio fica desligado.
        EstadoDoKit.definirMic(granted)
        iniciarCaptura()   // a tela vem depois do microfone
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation, a prompt launched earlier still delivers its result to the
        // re-registered launcher, so prompting again would stack a duplicate.
        if (savedInstanceState != null) return   // recriacao - nao pede outra vez
        val temMicrofone = ContextCompat.checkSelfPermission(
            this, android.Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
        if (temMicrofone) iniciarCaptura()
        else pedirMicrofone.launch(android.Manifest.permission.RECORD_AUDIO)
    }

    /**
     * Reached either directly from onCreate or from the microphone callback, so the capture prompt
     * opens once per fresh creation.
     */
    private fun iniciarCaptura() {
        val mpm = getSystemService(MediaProjectionManager::class.java)
        pedirCaptura.launch(mpm.createScreenCaptureIntent())
    }
}
