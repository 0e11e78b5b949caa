/*
 * Integration tests that run the Java relay stub as a separate process and drive the app through
 * Telefone acts under Robolectric. They check the relay's /operador/estado JSON, EstadoDoKit, the
 * screen texts and the stub room. RelayLocal starts the relay once, on first use. Every test
 * points DeviceStore at it and resets EstadoDoKit, because both the object and the relay's memory
 * persist across tests in the same JVM.
 */
package com.dorvibex

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import io.livekit.android.room.Room
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPowerManager

/** O relay de stubs/relay num processo, como o README o roda, numa porta livre. */
object RelayLocal {
    /**
     * Port 0 makes the system pick a free port; the socket is closed right away so the relay
     * process can bind that port.
     */
    val url = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }

    init {
        val p = ProcessBuilder("java", "stubs/relay/Relay.java", url.substringAfterLast(":"))
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        // Polls the operator state every 100 ms until the server answers, so no test reaches it
        // before it listens.
        while (runCatching { estado() }.isFailure) Thread.sleep(100)
    }

    fun chamar(metodo: String, caminho: String): String {
        val c = URL(url + caminho).openConnection() as HttpURLConnection
        c.requestMethod = metodo
        return c.inputStream.bufferedReader().readText()
    }

    fun estado() = chamar("GET", "/operador/estado")

    /**
     * Cuts the value out of the reply as text, e.g. {"code":"123456"} gives 123456.
     */
    fun codigo() = chamar("POST", "/operador/codigos").substringAfter("\"code\":\"").substringBefore("\"")

    fun abrirSessao(device: String) = chamar("POST", "/operador/sessoes?device=$device").substringAfter(":\"").substringBefore("\"")
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Telefone.Gravador::class])
class AppTest {
    private val tel = Telefone()
    private val store = DeviceStore(tel.app)
    private val api = ApiClient(store)

    @Before
    fun relayLocal() {
        store.relay = RelayLocal.url
        EstadoDoKit.definirFase(FaseDoKit.AGUARDANDO)
        EstadoDoKit.definirMic(true)
    }

    /** Pareia pela tela e deixa o operador pedir a sessao; devolve o id dela. */
    private fun pedido(): String {
        tel.abrir(Intent(tel.app, MainActivity::class.java))
        tel.ato("type codigo ${RelayLocal.codigo()}")
        tel.ato("tap parear")
        ate { store.deviceId != null }
        val sessao = RelayLocal.abrirSessao(store.deviceId!!)
        tel.ato("wait 6")
        assertEquals(FaseDoKit.PEDIDO, EstadoDoKit.fase.value)
        return sessao
    }

    /** Deixa o app rodar ate a condicao valer, por no maximo 10 s. */
    private fun ate(condicao: () -> Boolean) {
        // Up to 100 rounds of rodarPor(0.1), each a 100 ms clock step, bound the wait to 10 s;
        // once the condition holds, the remaining rounds skip.
        repeat(100) { if (!condicao()) tel.rodarPor(0.1) }
        assertTrue(condicao())
    }

    private fun tela(id: Int) = tel.activities[0].findViewById<TextView>(id).text.toString()

    private fun sala() = ScreenShareService::class.java.getDeclaredField("room")
        .apply { isAccessible = true }.get(tel.servico!!.get()) as Room?

    private fun notificacao() = shadowOf(tel.servico!!.get()).lastForegroundNotification

    @Test
    fun sessaoPedidaTransmitidaParadaEDespareada() {
        val sessao = pedido()
        // The first allow answers the microphone request and the second the capture dialog, the
        // same order the denial test relies on.
        tel.ato("allow")
        tel.ato("allow")
        assertEquals("Estado: TRANSMITINDO", tela(R.id.fase))
        assertNotNull(sala()!!.localParticipant.tela)
        assertEquals(true, sala()!!.localParticipant.microfone)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        // com o ao-vivo na frente, um segmento deixado antes (recuperado no IDLE) nao sobe
        val sobra = File(tel.app.filesDir, "gravacoes/$sessao/9.mp4").apply { writeText("sobra") }
        tel.app.startService(Intent(tel.app, ScreenShareService::class.java).setAction(ScreenShareService.ACTION_IDLE))
        tel.ato("wait 1")
        assertTrue(sobra.exists())

        tel.ato("tap microfone")
        assertEquals(false, sala()!!.localParticipant.microfone)
        tel.ato("tap parar")
        // Expected: closed and sealed with 1, with segment 1 at 16 bytes (the length of "segmento
        // gravado" written by the Gravador shadow) and recovered segment 9 at the 5 bytes of
        // "sobra"; the seal counts only the segment the recorder closed.
        ate { RelayLocal.estado().contains("\"aberta\":false,\"selo\":1,\"segmentos\":[{\"numero\":1,\"bytes\":16},{\"numero\":9,\"bytes\":5}]") }
        assertEquals("Estado: AGUARDANDO", tela(R.id.fase))
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        // The queue deletes a file only after the relay accepted it.
        assertFalse(sobra.exists())

        val device = store.deviceId!!
        tel.ato("tap desparear")
        ate { store.deviceId == null }
        // A device id followed by ","modelo" appears only in the aparelhos list of the state, so
        // this checks that the relay dropped the device.
        assertFalse(RelayLocal.estado().contains(device + "\",\"modelo\""))
        assertTrue(tel.activities[0].findViewById<android.view.View>(R.id.pareamento).isShown)
    }

    @Test
    fun codigoVazioOuRecusadoNaoPareia() {
        tel.abrir(Intent(tel.app, MainActivity::class.java))
        tel.ato("tap parear")
        assertEquals("Digite o codigo de pareamento", tela(R.id.mensagem))
        tel.ato("type codigo 000")
        tel.ato("tap parear")
        ate { tela(R.id.mensagem).contains("codigo invalido ou ja usado") }
        assertNull(store.deviceId)
        assertNull(tel.servico)
    }

    @Test
    fun microfoneNegadoCapturaRecusadaEDepoisAceitaAteOOperadorEncerrar() {
        val sessao = pedido()
        // The denied permission turns micLigado off; the denied capture leaves the phase at PEDIDO
        // with a single notification action.
        tel.ato("deny")
        assertFalse(EstadoDoKit.micLigado.value)
        tel.ato("deny")
        assertEquals(FaseDoKit.PEDIDO, EstadoDoKit.fase.value)
        val botao = notificacao().actions.single()
        assertEquals("Iniciar transmissao", botao.title)

        // Sending the button's PendingIntent, followed by deny and then allow, is expected to
        // reach TRANSMITINDO with the microphone still off.
        botao.actionIntent.send()
        tel.rodarPor(0.5)
        tel.ato("deny")
        tel.ato("allow")
        assertEquals(FaseDoKit.TRANSMITINDO, EstadoDoKit.fase.value)
        assertEquals(false, sala()!!.localParticipant.microfone)

        // The operator closes the session on the relay side; the app is expected to seal it with 1
        // and drop the room.
        RelayLocal.chamar("POST", "/operador/sessoes/$sessao/fim")
        tel.ato("wait 6")
        ate { RelayLocal.estado().substringAfter(sessao).substringBefore("segmentos").contains("\"selo\":1") }
        assertEquals(FaseDoKit.AGUARDANDO, EstadoDoKit.fase.value)
        assertNull(sala())
    }

    @Test
    fun semTokenNadaComeca() {
        // With no pairing stored, a start request carrying empty capture data and session "s" must
        // leave no room and the phase unchanged.
        tel.app.startService(Intent(tel.app, ScreenShareService::class.java).setAction(ScreenShareService.ACTION_START_SHARE)
            .putExtra(ScreenShareService.EXTRA_RESULT_DATA, Intent()).putExtra(ScreenShareService.EXTRA_SESSION_ID, "s"))
        tel.rodarPor(1.0)
        assertNull(sala())
        assertEquals(FaseDoKit.AGUARDANDO, EstadoDoKit.fase.value)
    }

    @Test
    fun semRelayAFilaNaoDrenaENadaESelado() {
        val sessao = pedido()
        tel.ato("allow")
        tel.ato("allow")
        // o upload falha e espera para tentar de novo; o relay volta so para o selo
        store.relay = "http://127.0.0.1:1"
        tel.ato("tap parar")
        store.relay = RelayLocal.url
        // Three minutes of main-looper clock; the expected relay state is still an open session
        // with selo null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        assertTrue(RelayLocal.estado().substringAfter(sessao).startsWith("\",\"aparelho\":\"${store.deviceId}\",\"aberta\":true,\"selo\":null"))
    }

    @Test
    fun apiClientContraORelay() = runBlocking {
        val codigo = RelayLocal.codigo()
        val par = api.pair(codigo)
        // Codes are single-use: the relay removed it on the first pair, so the second attempt gets
        // 403.
        val erro = runCatching { api.pair(codigo) }.exceptionOrNull()!!
        assertTrue(erro.message!!.contains("(403)") && erro.message!!.contains("codigo invalido ou ja usado"))
        store.deviceId = par.deviceId
        store.deviceSecret = par.deviceSecret

        assertNull(api.pollSession())
        assertTrue(runCatching { api.pararTransmissao() }.isFailure)
        val sessao = RelayLocal.abrirSessao(par.deviceId)
        val grant = api.pollSession()!!
        assertEquals(SessionGrant(sessao, "wss://relay.example", grant.token, "sala-$sessao"), grant)
        api.selarGravacao(sessao, 2)
        // The second seal gets 409 from the relay, yet it is expected not to throw.
        api.selarGravacao(sessao, 2)
        assertTrue(runCatching { api.selarGravacao("outra", 1) }.isFailure)

        store.relay = "http://127.0.0.1:1"
        api.desparear()
    }
}
