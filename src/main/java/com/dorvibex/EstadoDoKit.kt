package com.dorvibex

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

enum class FaseDoKit { AGUARDANDO, PEDIDO, TRANSMITINDO }

/** Estado do aparelho para o app todo: a fase da sessao e se o microfone esta ligado. */
object EstadoDoKit {
    private val _fase = MutableStateFlow(FaseDoKit.AGUARDANDO)
    val fase: StateFlow<FaseDoKit> = _fase

    // o microfone comeca ligado; a permissao e o botao decidem depois
    private val _micLigado = MutableStateFlow(true)
    val micLigado: StateFlow<Boolean> = _micLigado

    fun definirFase(fase: FaseDoKit) { _fase.value = fase }

    fun definirMic(ligado: Boolean) { _micLigado.value = ligado }
}
