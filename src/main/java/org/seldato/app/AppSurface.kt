/*
 * Composable function object that draws the activity's AppScreens inside a Material 3 Surface
 * stretched to the full screen size.
 */
package org.seldato.app

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Full-screen surface hosting the activity's content.
internal class AppSurface(
    private val activity: MainActivity,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Each time the content lambda runs, it builds a new AppScreens and invokes it straight
        // away.
        Surface(
            modifier = Modifier.fillMaxSize(),
            content = { AppScreens(activity)() },
        )
    }
}
