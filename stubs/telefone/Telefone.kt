// Stand-in do telefone (ver README): o start do app no Robolectric, contra o relay de -Drelay. Abre a
// MainActivity como o launcher, e faz so a parte do Android: abre as activities e entrega ao servico
// os intents que o app manda, e responde os dialogos do sistema. Le um ato por linha da entrada:
// type <id> <texto> | tap <id> | allow | deny | wait <segundos>; depois de cada ato mostra os textos
// da tela, a notificacao e as linhas novas do log do app. Os testes usam os mesmos atos.
package com.dorvibex

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaRecorder

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Telefone.Gravador::class])
class Telefone {

    /** O MediaRecorder do Robolectric nao grava nada: este escreve uns bytes a cada segmento. */
    @Implements(android.media.MediaRecorder::class)
    class Gravador : ShadowMediaRecorder() {
        @Implementation
        override fun stop() {
            super.stop()
            File(outputPath).writeText("segmento gravado")
        }
    }

    val app: Application = RuntimeEnvironment.getApplication()
    val activities = mutableListOf<Activity>()
    var servico: ServiceController<ScreenShareService>? = null
    private var respondido: ShadowActivity.PermissionsRequest? = null
    private var logsVistos = 0

    @Test
    fun rodar() {
        DeviceStore(app).relay = System.getProperty("relay")
        abrir(Intent(app, MainActivity::class.java))
        mostrar()
        System.`in`.bufferedReader().forEachLine { ato(it); mostrar() }
    }

    fun abrir(intent: Intent) {
        activities += Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
    }

    fun ato(linha: String) {
        val p = linha.trim().split(" ", limit = 3)
        val topo = activities.last { !it.isFinishing }
        fun view(): View = topo.findViewById(app.resources.getIdentifier(p[1], "id", app.packageName))
        when (p[0]) {
            "type" -> (view() as TextView).text = p.getOrElse(2) { "" }
            "tap" -> view().performClick()
            "allow", "deny" -> responder(topo, p[0] == "allow")
            "wait" -> rodarPor(p[1].toDouble())
        }
        rodarPor(0.5)
    }

    /** O sistema: a permissao pedida, senao a captura de tela pedida pela activity do topo. */
    private fun responder(topo: Activity, sim: Boolean) {
        val pedido = shadowOf(topo).lastRequestedPermission
        if (pedido != null && pedido !== respondido) {
            respondido = pedido
            if (sim) shadowOf(app).grantPermissions(*pedido.requestedPermissions)
            val r = if (sim) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            topo.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, IntArray(pedido.requestedPermissions.size) { r })
            return
        }
        val captura = shadowOf(topo).nextStartedActivityForResult ?: return
        // como o dialogo do sistema: o resultado leva o binder da projecao
        val dados = Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", Binder())
        shadowOf(topo).receiveResult(captura.intent, if (sim) Activity.RESULT_OK else Activity.RESULT_CANCELED, dados.takeIf { sim })
    }

    /** Deixa o app rodar: o relogio anda e o que o app mandou abrir chega. */
    fun rodarPor(segundos: Double) {
        repeat((segundos * 10).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            while (true) {
                val i = shadowOf(app).nextStartedService ?: break
                val s = servico ?: Robolectric.buildService(ScreenShareService::class.java, i).create().also { servico = it }
                s.withIntent(i).startCommand(0, 0)
            }
            while (true) {
                val i = shadowOf(app).nextStartedActivity ?: break
                if (i.component?.packageName == app.packageName) abrir(i)
            }
            Thread.sleep(100)
        }
    }

    fun mostrar() {
        fun textos(v: View): List<String> = when {
            !v.isShown -> emptyList()
            v is ViewGroup -> (0 until v.childCount).flatMap { textos(v.getChildAt(it)) }
            v is TextView && v.text.isNotEmpty() -> listOf((if (v.id == View.NO_ID) "" else "[${app.resources.getResourceEntryName(v.id)}] ") +
                v.text + if (v is CompoundButton) (if (v.isChecked) " (ligado)" else " (desligado)") else "")
            else -> emptyList()
        }
        // a ConsentActivity e transparente: a tela de baixo segue visivel
        for (a in activities.filter { !it.isFinishing }) {
            println("== tela: ${a.javaClass.simpleName}")
            textos(a.window.decorView).forEach { println("  $it") }
        }
        servico?.get()?.let { shadowOf(it).lastForegroundNotification }?.let { n ->
            println("  notificacao: ${n.extras.getCharSequence("android.text")} ${n.actions.orEmpty().map { it.title }}")
        }
        val logs = ShadowLog.getLogs()
        logs.drop(logsVistos).filter { it.tag in setOf("DorviBex", "LiveKit") }.forEach { println("  log ${it.tag}: ${it.msg}") }
        logsVistos = logs.size
    }
}
