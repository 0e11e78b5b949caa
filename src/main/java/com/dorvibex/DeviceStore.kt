package com.dorvibex

import android.content.Context

/** Credenciais do pareamento e o endereco do relay, nas preferencias do app. */
class DeviceStore(context: Context) {

    private val prefs = context.getSharedPreferences("dorvibex", Context.MODE_PRIVATE)

    var deviceId: String?
        get() = prefs.getString("deviceId", null)
        set(v) = prefs.edit().putString("deviceId", v).apply()

    var deviceSecret: String?
        get() = prefs.getString("deviceSecret", null)
        set(v) = prefs.edit().putString("deviceSecret", v).apply()

    /** Endereco base do relay, sem barra no fim. */
    var relay: String
        get() = prefs.getString("relay", null) ?: "https://relay.example"
        set(v) = prefs.edit().putString("relay", v).apply()
}
