/*
 * Runs the app with native graphics, pumps the main looper for a settling period, then dumps
 * visible text and pixels. composeRoots finds each Compose host under a window, texts walks that
 * host's semantics tree, and start applies both to the activity window and any dialog still
 * showing.
 */
package com.bellavia.ring

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.bellavia.ring.testutil.BackendStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The README's start command (run.sh) runs this alone (-Dtest=StartApp; the name keeps it out of the
 * normal test run): RingHealthApplication, then MainActivity, against the backend stand-in that
 * bellavia.backend.url names (or one started here), settles, writes the screen's texts to
 * target/start-screen.txt (run.sh prints them) and a screenshot to target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * Depth-first over the view tree; a view that is itself a Compose root is returned without
     * searching inside it.
     */
    private fun composeRoots(v: View): List<ViewRootForTest> = when (v) {
        is ViewRootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { composeRoots(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Pre-order: a node's own Text values come before its children's, so output follows semantics
     * tree order; nodes without text add nothing.
     */
    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            node.children.flatMap { texts(it) }

    @Test
    fun start() {
        if (System.getProperty("bellavia.backend.url").isNullOrBlank()) BackendStandIn.start()
        // Settling time in seconds, default 8; a non-numeric property value throws here.
        val settle = (System.getProperty("start.settleSeconds") ?: "8").toLong()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Each step sleeps 100 ms of wall time so background work can progress, then runs
        // main-looper tasks due within the next 100 ms; 8 seconds gives 80 steps.
        repeat((settle * 10).toInt()) {
            Thread.sleep(100)
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
        }
        // Only the most recent dialog is read, and only while showing, so earlier or dismissed
        // dialogs are left out.
        val windows = listOf(controller.get().window.decorView) +
            listOfNotNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView)
        val shown = windows.flatMap(::composeRoots).flatMap { texts(it.semanticsOwner.unmergedRootSemanticsNode) }
        File("target/start-screen.txt").writeText(shown.joinToString("\n", postfix = "\n"))
        val root = controller.get().window.decorView
        // The screenshot covers only the activity's decor view, not dialogs; createBitmap throws
        // on zero width or height, so this relies on setup having laid the view out.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // parentFile is non-null because the path names a directory; mkdirs creates
        // target/screenshots when absent.
        val out = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
