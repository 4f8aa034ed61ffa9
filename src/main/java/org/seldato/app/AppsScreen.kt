/*
 * Lists the launchable apps with a checkbox each and keeps the ticked package names in remembered
 * state, starting from the saved set. The installed list is loaded once on the IO dispatcher;
 * until it arrives, only the help text and a loading line show. The set reaches onSave only
 * through the header's back, visible or system, just before onBack.
 */
package org.seldato.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The apps that bypass the tunnel; leaving the screen saves the ticked set. */
@Composable
fun AppsScreen(
    onBack: () -> Unit,
    installed: () -> List<ExcludedApps.App>,
    initial: Set<String>,
    onSave: (Set<String>) -> Unit,
) {
    // null means still loading, which is distinct from an empty list of installed apps.
    var apps by remember { mutableStateOf<List<ExcludedApps.App>?>(null) }
    var ticked by remember { mutableStateOf(initial) }
    LaunchedEffect(Unit) { apps = withContext(Dispatchers.IO) { installed() } }
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    Column(Modifier.padding(16.dp)) {
        // onSave runs before onBack, so the set is handed over before the screen is swapped out
        // and its state dropped.
        ScreenHeader(s.splitTunnel) { onSave(ticked); onBack() }
        LazyColumn {
            item {
                Text(s.splitHelp, Modifier.padding(vertical = 8.dp), color = muted)
                Text(s.appsCaption, color = StatusPalette.attention())
                if (apps == null) Text(s.loadingApps, Modifier.padding(vertical = 8.dp), color = muted)
            }
            // Keyed by package name, so each row keeps its identity when the list arrives.
            items(apps.orEmpty(), key = { it.packageName }) { app ->
                val on = app.packageName in ticked
                Row(
                    Modifier.fillMaxWidth().toggleable(on, role = Role.Checkbox) {
                        ticked = if (it) ticked + app.packageName else ticked - app.packageName
                    },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(on, onCheckedChange = null)
                    Column(Modifier.padding(start = 8.dp)) {
                        Text(app.label)
                        Text(app.packageName, color = muted, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            item { Text(s.splitChangeNote, Modifier.padding(vertical = 8.dp), color = muted) }
        }
    }
}
