package com.dorvibex

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File

/**
 * Grava a tela localmente, a partir do consentimento da captura, em segmentos numerados
 * (filesDir/gravacoes/<sessionId>/1.mp4, 2.mp4, ...). Cada segmento fechado vai para a fila.
 */
class GravadorDeSessao(
    private val context: Context,
    private val sessionId: String,
    private val fila: FilaDeUpload,
) {
    companion object {
        private const val TAG = "DorviBex"
        /** Cada segmento fecha depois de um minuto e o proximo comeca. */
        private const val SEGMENTO_MS = 60_000
    }

    private val dir = File(context.filesDir, "gravacoes/$sessionId")
    private val tela = context.resources.displayMetrics
    private var projecao: MediaProjection? = null
    private var display: VirtualDisplay? = null
    private var recorder: MediaRecorder? = null
    private var arquivo: File? = null
    private var segmentos = 0

    /** false quando a projecao ou o gravador nao sobem; a transmissao segue sem a gravacao. */
    fun iniciar(resultData: Intent): Boolean = try {
        val mpm = context.getSystemService(MediaProjectionManager::class.java)
        val p = checkNotNull(mpm.getMediaProjection(Activity.RESULT_OK, resultData)) { "sem projecao" }
        projecao = p
        // a partir do API 34 o display virtual so e criado com um callback registrado
        p.registerCallback(object : MediaProjection.Callback() {}, Handler(Looper.getMainLooper()))
        dir.mkdirs()
        display = p.createVirtualDisplay(
            "gravacao", tela.widthPixels, tela.heightPixels, tela.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, abrirSegmento().surface, null, null,
        )
        true
    } catch (t: Throwable) {
        Log.w(TAG, "gravacao local nao iniciou", t)
        recorder?.release()
        recorder = null
        projecao?.stop()
        false
    }

    /** Fecha o segmento aberto, entrega-o a fila e solta a projecao. */
    fun parar() {
        fecharSegmento()
        display?.release()
        display = null
        projecao?.stop()
        projecao = null
    }

    fun totalDeSegmentos(): Int = segmentos

    private fun abrirSegmento(): MediaRecorder {
        val f = File(dir, "${segmentos + 1}.mp4")
        @Suppress("DEPRECATION")
        val r = MediaRecorder().apply {
            setVideoSource(MediaRecorder.VideoSource.SURFACE)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            setVideoSize(tela.widthPixels, tela.heightPixels)
            setVideoFrameRate(15)
            setVideoEncodingBitRate(2_500_000)
            setMaxDuration(SEGMENTO_MS)
            setOutputFile(f.absolutePath)
            setOnInfoListener { _, what, _ ->
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) trocarSegmento()
            }
            prepare()
            start()
        }
        recorder = r
        arquivo = f
        return r
    }

    private fun fecharSegmento() {
        val r = recorder ?: return
        recorder = null
        runCatching { r.stop() }
        r.release()
        segmentos++
        arquivo?.let(fila::adicionar)
    }

    private fun trocarSegmento() {
        fecharSegmento()
        runCatching { display?.surface = abrirSegmento().surface }
            .onFailure { Log.w(TAG, "proximo segmento nao abriu", it) }
    }
}
