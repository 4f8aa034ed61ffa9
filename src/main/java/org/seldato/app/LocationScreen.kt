/*
 * Lists Automatic plus the countries from TunnelState as radio rows, marked by the chosen country.
 * Each country shows a response time measured once when the screen opens. The measurement returns
 * text that is parsed into a country-to-milliseconds map, and until it returns every row says
 * measuring. Picking a row calls onPick with the country, empty for Automatic, and whether the
 * tunnel state is currently in ACTIVE_STATES.
 */
package org.seldato.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/** One choice of a list: a radio mark, its name and an optional line under it. */
@Composable
internal fun ChoiceRow(selected: Boolean, title: String, sub: String?, subColor: Color = Color.Unspecified, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().selectable(selected, onClick = onClick, role = Role.RadioButton).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onClick is null, so the radio only draws the mark; the selectable row takes the tap and
        // carries the radio role for accessibility.
        RadioButton(selected, onClick = null)
        Column(Modifier.padding(start = 8.dp)) {
            Text(title)
            if (sub != null) Text(sub, color = subColor, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** The country choice: Automatic or one of the config's countries, each with its response time. */
@Composable
fun LocationScreen(onBack: () -> Unit, onPick: (String, Boolean) -> Unit, locationRefresh: suspend () -> String) {
    val state by TunnelState.state.collectAsState()
    val chosen by TunnelState.country.collectAsState()
    val countries by TunnelState.countries.collectAsState()
    var measuring by remember { mutableStateOf(true) }
    var pings by remember { mutableStateOf(emptyMap<String, Int>()) }
    // "CC ms" lines; -1 (or a country missing from them) is unreachable.
    LaunchedEffect(Unit) {
        // Each line is trimmed and split on single spaces, and lines without a numeric second
        // field are dropped. For example, "DE 42" gives DE to 42, while "DE x" or "DE" gives
        // nothing.
        pings = locationRefresh().lines().mapNotNull { line ->
            val f = line.trim().split(" ")
            f.getOrNull(1)?.toIntOrNull()?.let { f[0] to it }
        }.toMap()
        // Cleared only after the single measurement, so the rows switch from measuring to times or
        // unreachable all at once.
        measuring = false
    }
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
        ScreenHeader(s.location, onBack)
        Text(s.locationHelp, Modifier.padding(vertical = 8.dp), color = muted)
        ChoiceRow(chosen == "", s.automatic, s.automaticBody, muted) { onPick("", state in ACTIVE_STATES) }
        // measuring is the only thing that tells "still loading" apart from "no servers" when the
        // list is empty.
        if (countries.isEmpty()) Text(if (measuring) s.loadingServers else s.noServers, color = muted)
        countries.forEach { c ->
            val ms = pings[c] ?: -1
            ChoiceRow(
                chosen == c,
                c,
                if (measuring) s.measuring else if (ms < 0) s.unreachable else s.pingMs(ms),
                if (!measuring && ms < 0) MaterialTheme.colorScheme.error else muted,
            ) { onPick(c, state in ACTIVE_STATES) }
        }
        Text(if (state == "connected") s.pingCaption else s.pingHelp, Modifier.padding(top = 8.dp), color = muted)
    }
}
