package com.dorvibex

import android.util.Log
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Fila dos segmentos gravados (gravacoes/<sessionId>/<numero>.mp4), enviados um a um ao relay.
 * O arquivo so e apagado depois que o relay aceitou; se falhar, fica na fila e tenta de novo.
 * Enquanto o ao-vivo tem prioridade, nada sobe.
 */
class FilaDeUpload(private val store: DeviceStore) {

    companion object {
        private const val TAG = "DorviBex"
        private const val NOVA_TENTATIVA_MS = 5000L
        /** Quanto aguardarVazia espera a fila esvaziar antes de desistir. */
        private const val ESPERA_MAXIMA_MS = 2 * 60 * 1000L
    }

    private val http = OkHttpClient()
    /** Na fila ou subindo: sai so depois que o relay aceitou. */
    private val arquivos = MutableStateFlow<List<File>>(emptyList())
    private val aoVivo = MutableStateFlow(false)

    init {
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            while (true) {
                val f = combine(arquivos, aoVivo) { lista, vivo -> if (vivo) null else lista.firstOrNull() }
                    .filterNotNull().first()
                // sumido: a fila de um servico anterior ja o subiu e apagou
                runCatching { if (f.exists()) subir(f) }
                    .onSuccess { f.delete(); arquivos.update { it - f } }
                    .onFailure { Log.w(TAG, "upload de $f falhou, tenta de novo: ${it.message}"); delay(NOVA_TENTATIVA_MS) }
            }
        }
    }

    fun adicionar(arquivo: File) = arquivos.update { if (arquivo in it) it else it + arquivo }

    /** Enfileira os segmentos que uma sessao interrompida deixou em dir. */
    fun recuperarPendentes(dir: File) {
        dir.listFiles()?.forEach { sessao -> sessao.listFiles()?.forEach(::adicionar) }
    }

    /** true segura os uploads para a rede ficar com a transmissao; false libera. */
    fun priorizarAoVivo(sim: Boolean) {
        aoVivo.value = sim
    }

    /** Espera nada estar na fila nem subindo; false se o prazo acabar antes. */
    suspend fun aguardarVazia(): Boolean =
        withTimeoutOrNull(ESPERA_MAXIMA_MS) { arquivos.first { it.isEmpty() } } != null

    private fun subir(f: File) {
        val id = checkNotNull(store.deviceId) { "aparelho nao pareado" }
        val secret = checkNotNull(store.deviceSecret) { "aparelho nao pareado" }
        val req = Request.Builder()
            .url("${store.relay}/v1/sessions/${f.parentFile?.name}/segments/${f.nameWithoutExtension}")
            .header("Authorization", "Bearer $secret")
            .header("x-device-id", id)
            .post(f.asRequestBody("video/mp4".toMediaType()))
            .build()
        http.newCall(req).execute().use { res -> check(res.isSuccessful) { "relay respondeu ${res.code}" } }
    }
}
