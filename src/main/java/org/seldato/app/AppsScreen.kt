package org.seldato.app

// PLACEHOLDER until its issue lands (never done).

import androidx.compose.runtime.Composable

@Composable
fun AppsScreen(
    onBack: () -> Unit,
    installed: () -> List<ExcludedApps.App>,
    initial: Set<String>,
    onSave: (Set<String>) -> Unit,
) {}
