package org.seldato.app

import android.content.Context

/** The saved connection choices, as MainActivity writes them. */
object ConnectionSettings {
    private fun prefs(context: Context) = context.getSharedPreferences("seldato", Context.MODE_PRIVATE)

    fun config(context: Context): String = prefs(context).getString("config", "") ?: ""

    fun transport(context: Context): String = prefs(context).getString("transport", "auto") ?: "auto"

    /** "" = automatic. */
    fun country(context: Context): String = prefs(context).getString("country", "") ?: ""
}
