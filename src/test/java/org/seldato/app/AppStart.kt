/*
 * Launches MainActivity the way a user or link would. It prints every text on the screen and saves
 * a PNG of the rendered windows. The qualifiers fix the screen at 400×800 dp at xhdpi, that is
 * 800×1600 px. Native graphics mode makes draw() paint real pixels.
 */
package org.seldato.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start in its host (not one of the tests): `mvn -B test -Dtest=AppStart [-Dlink=seldato:...]`
 * launches MainActivity, prints the texts on screen and writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi", shadows = [ShadowVpnBuilder::class])
class AppStart {
    /**
     * An empty rule, because the activity is launched by hand below with a custom intent.
     */
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = appRules(compose)

    @Test
    fun start() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        // A missing or blank -Dlink leaves a plain launch intent.
        System.getProperty("link")?.takeIf { it.isNotBlank() }?.let { intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it)) }
        ActivityScenario.launch<MainActivity>(intent).use {
            compose.waitForIdle()
            // The unmerged tree lists each text separately, including texts inside merged nodes.
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes()
                .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
                .forEach { println("screen: $it") }
            val wm = WindowManagerGlobal.getInstance()
            // Every window root, including dialogs, is drawn in order onto one canvas sized from
            // the first root.
            val roots = wm.viewRootNames.map { wm.getRootView(it) }
            val bitmap = Bitmap.createBitmap(roots[0].width, roots[0].height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            roots.forEach { it.draw(canvas) }
            // The path is relative to the working directory.
            val out = File("target/start.png")
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${out.absolutePath}")
        }
    }
}
