package org.seldato.app

import android.content.Context
import android.content.SharedPreferences

/** The app's preferences, "seldato", where MainActivity keeps its own too. */
internal fun prefs(context: Context): SharedPreferences = context.getSharedPreferences("seldato", Context.MODE_PRIVATE)

/** The saved connection choices, as MainActivity writes them. */
object ConnectionSettings {
    fun config(context: Context): String = prefs(context).getString("config", "") ?: ""

    fun transport(context: Context): String = prefs(context).getString("transport", "auto") ?: "auto"

    /** "" = automatic. */
    fun country(context: Context): String = prefs(context).getString("country", "") ?: ""
}
