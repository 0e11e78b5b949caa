package com.dorvibex

/** O que o relay devolve ao trocar o codigo de pareamento. */
data class PairResult(
    val deviceId: String,
    val deviceSecret: String,
    val orgId: String,
    val label: String,
)
