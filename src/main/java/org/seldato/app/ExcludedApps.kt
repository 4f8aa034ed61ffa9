package org.seldato.app

import android.content.Context
import android.content.Intent

/** The apps that bypass the tunnel (split tunnel). */
object ExcludedApps {
    /** An installed app: its label and package name. */
    data class App(val label: String, val packageName: String)

    fun load(context: Context): Set<String> = prefs(context).getStringSet("excluded_apps", emptySet())?.toSet() ?: emptySet()

    fun save(context: Context, packages: Set<String>) {
        prefs(context).edit().putStringSet("excluded_apps", packages.toSet()).apply()
    }

    /** The launchable installed apps other than this one, sorted by label. */
    fun installed(context: Context): List<App> {
        val pm = context.packageManager
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return pm.queryIntentActivities(launcher, 0)
            .map { it.activityInfo.applicationInfo }
            .filter { it.packageName != context.packageName }
            .distinctBy { it.packageName }
            .map { App(pm.getApplicationLabel(it).toString(), it.packageName) }
            .sortedBy { it.label.lowercase() }
    }
}
