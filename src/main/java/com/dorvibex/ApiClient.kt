/*
 * Wraps the relay's HTTP API for one device: pairing, polling for an operator session, sealing a
 * recording, stopping a stream and unpairing. Every call moves to Dispatchers.IO and blocks there
 * on one shared OkHttpClient. The relay base URL and the credentials come from DeviceStore. pair
 * must come first, because the other calls read deviceId and deviceSecret from the store and
 * return early (or null) when either is missing, and this class does not save pairing results
 * itself. Failed responses throw IllegalStateException, except in desparear, which ignores them.
 */
package com.dorvibex

import android.os.Build
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Rede + pareamento. */

class ApiClient(private val store: DeviceStore) {

    /**
     * One client is reused by every call so connections are pooled; a connect over 10 s or a read
     * over 30 s throws out of the suspend call.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val json = "application/json; charset=utf-8".toMediaType()

    /** Troca o codigo de pareamento por deviceId/secret/orgId. */
    suspend fun pair(code: String): PairResult = withContext(Dispatchers.IO) {
        // Device description sent along with the code; a null radio version is sent as an empty
        // string rather than omitted.
        val body = JSONObject().apply {
            put("code", code)
            put("model", Build.MODEL)
            put("device", Build.DEVICE)
            put("serial", Build.getRadioVersion() ?: "")
            put("androidVersion", Build.VERSION.RELEASE)
            put("sdk", Build.VERSION.SDK_INT)
        }
        val req = Request.Builder()
            .url("${store.relay}/v1/devices/pair")
            .post(body.toString().toRequestBody(json))
            .build()

        // use closes the response even when parsing throws; the body is read once into text
        // because it can only be consumed once.
        http.newCall(req).execute().use { res ->
            val text = res.body?.string().orEmpty()
            if (!res.isSuccessful) throw IllegalStateException("pareamento falhou (${res.code}): $text")
            // getString throws JSONException if deviceId, deviceSecret or orgId is absent; only
            // label has a fallback, the device model.
            val o = JSONObject(text)
            PairResult(
                deviceId = o.getString("deviceId"),
                deviceSecret = o.getString("deviceSecret"),
                orgId = o.getString("orgId"),
                label = o.optString("label", Build.MODEL),
            )
        }
    }

    /**
     * Pede ao servidor para desparear o aparelho. Falhas na chamada sao
     * ignoradas.
     */
    suspend fun desparear(): Unit = withContext(Dispatchers.IO) {
        // Not paired means there is nothing to unpair, so no request is made.
        val id = store.deviceId ?: return@withContext
        val secret = store.deviceSecret ?: return@withContext

        val req = Request.Builder()
            .url("${store.relay}/v1/devices/$id/unpair")
            .header("Authorization", "Bearer $secret")
            .post("{}".toRequestBody(json))
            .build()

        // Network exceptions and failed statuses are both discarded; use only closes the response.
        runCatching { http.newCall(req).execute().use { } }
    }

    /** Pede ao servidor para encerrar a transmissao. */
    suspend fun pararTransmissao() = withContext(Dispatchers.IO) {
        val id = store.deviceId ?: return@withContext
        val secret = store.deviceSecret ?: return@withContext

        val req = Request.Builder()
            .url("${store.relay}/v1/devices/$id/stop")
            .header("Authorization", "Bearer $secret")
            .post("{}".toRequestBody(json))
            .build()

        // Unlike desparear, a failed stop reaches the caller as an exception.
        http.newCall(req).execute().use { res ->
            if (!res.isSuccessful) throw IllegalStateException("nao consegui parar (${res.code})")
        }
    }

    /**
     * Manda o servidor selar a gravacao, informando o total de segmentos.
     *
     * 409 quer dizer que ja tinha sido selada. Nao e erro.
     */
    suspend fun selarGravacao(sessionId: String, totalDeSegmentos: Int) = withContext(Dispatchers.IO) {
        val id = store.deviceId ?: return@withContext
        val secret = store.deviceSecret ?: return@withContext

        val req = Request.Builder()
            .url("${store.relay}/v1/sessions/$sessionId/seal")
            .header("Authorization", "Bearer $secret")
            .header("x-device-id", id)
            .header("x-total-segments", totalDeSegmentos.toString())
            .post("{}".toRequestBody(json))   // corpo vazio
            .build()

        // Example: 200 returns, 409 returns silently so sealing the same session twice is
        // harmless, 500 throws.
        http.newCall(req).execute().use { res ->
            if (!res.isSuccessful && res.code != 409) {
                throw IllegalStateException("selo falhou (${res.code})")
            }
        }
    }

    /** Consulta se o operador pediu uma sessao. null = nada (204 ou aparelho nao pareado). */
    suspend fun pollSession(): SessionGrant? = withContext(Dispatchers.IO) {
        val id = store.deviceId ?: return@withContext null
        val secret = store.deviceSecret ?: return@withContext null

        val req = Request.Builder()
            .url("${store.relay}/v1/devices/$id/session")
            .header("Authorization", "Bearer $secret")
            .get()
            .build()

        http.newCall(req).execute().use { res ->
            if (res.code == 204) return@withContext null
            val text = res.body?.string().orEmpty()
            if (!res.isSuccessful) throw IllegalStateException("poll falhou (${res.code}): $text")
            // sessionId, token and room are required; only livekitUrl falls back to a fixed
            // default.
            val o = JSONObject(text)
            SessionGrant(
                sessionId = o.getString("sessionId"),
                livekitUrl = o.optString("livekitUrl", "wss://relay.example"),
                token = o.getString("token"),
                room = o.getString("room"),
            )
        }
    }
}
