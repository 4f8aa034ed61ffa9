package org.seldato.app

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule

/** A Compose test's rules: the keystore stand-in and [SnapshotApplier] around [compose]. */
fun appRules(compose: TestRule): RuleChain = RuleChain.outerRule(FakeAndroidKeyStore.rule()).around(SnapshotApplier()).around(compose)

/** Scrolls to the node with [text] and clicks it. */
fun ComposeTestRule.click(text: String) = onNodeWithText(text).performScrollTo().performClick()

/** Waits until a node with [text] shows. */
fun ComposeTestRule.see(text: String, timeoutMillis: Long = 15_000) =
    waitUntil(timeoutMillis) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/**
 * Applies global snapshot writes (state set by an effect, say) from a main-looper handler during a
 * test. Compose applies them from its own main dispatcher, and Robolectric resets the looper between
 * tests: a test that ends with that dispatcher's message pending leaves it stopped for the rest of
 * the run, the writes stay pending and Compose never gets idle.
 */
class SnapshotApplier : ExternalResource() {
    private var observer: ObserverHandle? = null

    override fun before() {
        Snapshot.sendApplyNotifications()
        val main = Handler(Looper.getMainLooper())
        val posted = AtomicBoolean(false)
        observer =
            Snapshot.registerGlobalWriteObserver {
                if (posted.compareAndSet(false, true)) {
                    main.post {
                        posted.set(false)
                        Snapshot.sendApplyNotifications()
                    }
                }
            }
    }

    override fun after() {
        observer?.dispose()
    }
}
