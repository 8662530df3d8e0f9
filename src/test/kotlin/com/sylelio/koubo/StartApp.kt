/*
 * Renders the app's first screen once and records it for a person to look at; it asserts nothing.
 * After the compose rule goes idle, the window's decor view is copied into a bitmap with PixelCopy
 * and written as a PNG file. Every text in the unmerged semantics tree is then printed. The NATIVE
 * graphics mode makes Robolectric draw real pixels for the copy.
 */
package com.sylelio.koubo

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (mvn -B test -Dtest=StartApp): Robolectric hosts the real MainActivity against the
 * stand-in server from stubs/; the screen is saved to target/start.png and its texts are printed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        compose.waitForIdle()
        val window = compose.activity.window
        val shot = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        // The empty listener ignores the result code. The copy is delivered through the main
        // looper, which is why that looper is idled before the bitmap is written.
        PixelCopy.request(window, shot, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        val png = File("target/start.png").apply { parentFile?.mkdirs() }
        png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("start: stand-in at ${stub.server.baseUrl()}, screen saved to $png")
        // The unmerged tree lists texts inside merged nodes separately. Each node's Text value is
        // a list, hence the flatMap.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }
            .forEach { println("text: $it") }
    }
}
