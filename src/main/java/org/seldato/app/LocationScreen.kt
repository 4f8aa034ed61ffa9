package org.seldato.app

// PLACEHOLDER until its issue lands (never done).

import androidx.compose.runtime.Composable

@Composable
fun LocationScreen(onBack: () -> Unit, onPick: (String, Boolean) -> Unit, locationRefresh: suspend () -> String) {}
