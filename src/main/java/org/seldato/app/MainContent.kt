package org.seldato.app

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/** The activity's whole content, and the question a setup link asks before its config is used. */
@Composable
fun MainContent(activity: MainActivity) {
    AppSurface(activity)()
    if (activity.linkedConfig.value != null) {
        AlertDialog(
            onDismissRequest = { activity.answerLinkedConfig(false) },
            title = { Text(s.importLinkTitle) },
            text = { Text(s.importLinkBody) },
            confirmButton = { TextButton(onClick = { activity.answerLinkedConfig(true) }) { Text(s.importLink) } },
            dismissButton = { TextButton(onClick = { activity.answerLinkedConfig(false) }) { Text(s.cancel) } },
        )
    }
}
