/*
 * Runs the app end to end once for a person to look at rather than to assert anything. It relies
 * on Host for the server, the launch and the looper.
 */
package com.master.lui.oneblock

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.ImageView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start, not one of the tests: `mvn -q test -Dtest=AppHost [-Dregion=ru]` starts the
 * API server stand-in, launches the app from its launcher activity, runs the main looper through the
 * splash until MainActivity shows the mods list, prints the titles shown and saves
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
    @Test
    fun start() {
        // An empty -Dregion is treated as no region, the same as leaving the property out.
        Host.launch(System.getProperty("region")?.ifEmpty { null })
        val main = Host.next()
        val list = Host.list(main)
        val titles = Host.titles(list)
        // Images arrive from the server after the titles.
        runCatching { Host.loopUntil { list.getChildAt(0).findViewById<ImageView>(R.id.item_image).drawable } }
        // Reached even when the image wait timed out, since runCatching swallows the failure; the
        // screenshot then shows no images.
        println("Mods list shown by ${main.javaClass.simpleName}:")
        titles.forEach { println("  $it") }
        val screen = main.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The path is relative to the working directory, so the target folder must already exist
        // for the stream to open.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screen.png")
    }
}
