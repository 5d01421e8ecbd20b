package com.daltedex.novel

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (./start.sh): MainActivity under Robolectric, its host here, with native graphics. It lets the
 * app settle, then saves the first screen as a PNG and prints its path. Not part of the test suite (no Test
 * suffix); start.sh runs it by name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The settle passes on the looper's clock and in real time alike: the splash's delay waits on real time.
        val looper = shadowOf(Looper.getMainLooper())
        repeat(System.getProperty("lezi.settle", "4").toInt() * 1000 / 16) { looper.idleFor(Duration.ofMillis(16)); Thread.sleep(16) }
        val root = activity.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        val out = File(System.getProperty("lezi.shot", "target/first-screen.png")).absoluteFile
        out.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("first screen: $out")
    }
}
