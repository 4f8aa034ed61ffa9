package org.seldato.app

import androidx.compose.runtime.Composable

/** The activity's whole content. */
@Composable
fun MainContent(activity: MainActivity) {
    MainActivityOnCreateClosure1x1(activity)()
}
