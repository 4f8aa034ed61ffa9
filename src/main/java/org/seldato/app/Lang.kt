package org.seldato.app

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import java.util.Locale

/** The language the app speaks: the saved choice, else the system's. */
object Lang {
    val current = mutableStateOf(EN)

    fun load(context: Context) {
        val saved = prefs(context).getString("lang", null)
        current.value = table(saved ?: Locale.getDefault().language)
    }

    /** Saves the choice ("en" or "ru") and switches at once. */
    fun set(context: Context, code: String) {
        prefs(context).edit().putString("lang", code).apply()
        current.value = table(code)
    }

    private fun table(code: String): Strings = if (code == "ru") RU else EN
}
