/*
 * Shows a pairing form until DeviceStore holds a device id and a control panel after that, and
 * turns each button into an intent started as a foreground service on ScreenShareService. Pairing
 * sends the typed code through ApiClient.pair, and only after a successful reply saves the id and
 * secret, swaps the views and sends ACTION_IDLE. Unpairing runs in the reverse order: relay call,
 * cleared credentials, ACTION_STOP, views. While the activity is at least started, the phase text
 * and the microphone switch are redrawn from the EstadoDoKit flows, so they show shared state
 * rather than the last click.
 */
package com.dorvibex

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch

/**
 * Tela inicial. Sem pareamento: o codigo e o botao Parear. Pareado: a fase e o microfone do
 * EstadoDoKit, o botao do microfone, Parar transmissao e Desparear. Quem trabalha e o servico.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var store: DeviceStore
    private lateinit var api: ApiClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        store = DeviceStore(this)
        api = ApiClient(store)
        val mensagem = findViewById<TextView>(R.id.mensagem)
        val mic = findViewById<CompoundButton>(R.id.microfone)

        findViewById<View>(R.id.parear).setOnClickListener {
            // Trimming means a code made only of spaces counts as empty and is rejected here,
            // before any relay call.
            val codigo = findViewById<EditText>(R.id.codigo).text.toString().trim()
            if (codigo.isEmpty()) {
                mensagem.setText(R.string.codigo_vazio)
                return@setOnClickListener
            }
            // Runs in lifecycleScope, so the reply is dropped if the activity is destroyed before
            // it arrives.
            lifecycleScope.launch {
                // so guarda as credenciais quando o relay aceitou o codigo
                runCatching { api.pair(codigo) }
                    .onSuccess {
                        store.deviceId = it.deviceId
                        store.deviceSecret = it.deviceSecret
                        mensagem.text = ""
                        mostrar()
                        enviar(ScreenShareService.ACTION_IDLE)
                    }
                    .onFailure { mensagem.text = it.message }
            }
        }
        // so manda quando quem mudou foi a pessoa, nao o estado vindo do servico
        mic.setOnCheckedChangeListener { _, ligado ->
            if (ligado != EstadoDoKit.micLigado.value) enviar(ScreenShareService.ACTION_SET_MIC, ligado)
        }
        findViewById<View>(R.id.parar).setOnClickListener { enviar(ScreenShareService.ACTION_PARAR) }
        findViewById<View>(R.id.desparear).setOnClickListener {
            lifecycleScope.launch {
                // Credentials are cleared only after api.desparear returns.
                api.desparear()
                store.deviceId = null
                store.deviceSecret = null
                enviar(ScreenShareService.ACTION_STOP)
                mostrar()
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { EstadoDoKit.fase.collect { findViewById<TextView>(R.id.fase).text = getString(R.string.fase, it.name) } }
                // Setting isChecked here fires the listener above with a value equal to micLigado,
                // so nothing is sent back to the service.
                EstadoDoKit.micLigado.collect { mic.isChecked = it }
            }
        }
        mostrar()
        // A saved pairing sends ACTION_IDLE on every creation of the activity, just as a fresh
        // pairing does.
        if (store.deviceId != null) enviar(ScreenShareService.ACTION_IDLE)
        // sem ela (API 33+) a notificacao do servico, com o botao "Iniciar transmissao", nao aparece
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
    }

    private fun mostrar() {
        // Only deviceId decides which view shows; deviceSecret is not checked.
        val pareado = store.deviceId != null
        findViewById<View>(R.id.pareamento).isVisible = !pareado
        findViewById<View>(R.id.painel).isVisible = pareado
    }

    private fun enviar(acao: String, mic: Boolean? = null) {
        val i = Intent(this, ScreenShareService::class.java).setAction(acao)
        if (mic != null) i.putExtra(ScreenShareService.EXTRA_MIC, mic)
        ContextCompat.startForegroundService(this, i)
    }
}
