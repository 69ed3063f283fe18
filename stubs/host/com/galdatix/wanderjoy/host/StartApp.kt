// The start command's host (README: mvn -q test -Dtest=StartApp): Robolectric stands in for the device.
// It starts the control-server stand-in on this machine's loopback, runs WanderjoyApp and MainActivity,
// prints the texts the screen shows, writes a screenshot (target/screen.png) and prints the server URL
// to type into the screen's server field. -Dport=N picks the server's port (default: any free one).
package com.galdatix.wanderjoy.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.galdatix.wanderjoy.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @Test
    fun start() {
        val server = ControlServer(System.getProperty("port")?.toIntOrNull() ?: 0).start()
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            val root = activity.window.decorView
            println("== The screen shows:")
            val compose = composeRoot(root) ?: error("no Compose content on the screen")
            printTexts(compose.semanticsOwner.unmergedRootSemanticsNode)
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val png = File("target/screen.png")
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== Screenshot: ${png.absolutePath}")
            println("== Control server: ${server.url} (type it into the screen's server URL field)")
        } finally {
            server.stop()
        }
    }

    private fun composeRoot(view: View): ViewRootForTest? =
        view as? ViewRootForTest
            ?: (view as? ViewGroup)?.let { group ->
                (0 until group.childCount).firstNotNullOfOrNull { composeRoot(group.getChildAt(it)) }
            }

    private fun printTexts(node: SemanticsNode) {
        val config = node.config
        config.getOrNull(SemanticsProperties.EditableText)?.let { println("  [field] ${it.text}") }
        config.getOrNull(SemanticsProperties.Text)?.forEach { println("  ${it.text}") }
        node.children.forEach { printTexts(it) }
    }
}
