/*
 * Launches the app through Backend.launchHome on a 411 by 891 dp screen with Robolectric's native
 * graphics. It prints every non-blank text in the window, then draws the decor view into a bitmap
 * of its laid-out size and writes that bitmap as a PNG.
 */
package com.payment.paysstiq

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start (not a test): launches the app as its launcher does, prints the home screen and saves it as target/home.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @Test
    fun run() {
        val activity = Backend.launchHome()
        val root = activity.window.decorView
        println("Home screen of ${activity.application.javaClass.simpleName} / ${activity.javaClass.simpleName}:")
        Backend.texts(root).filter { it.isNotBlank() }.forEach { println("  $it") }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // PNG is lossless, so the quality of 100 is ignored. The file write throws if target does
        // not exist under the working directory.
        File("target/home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/home.png")
    }
}
