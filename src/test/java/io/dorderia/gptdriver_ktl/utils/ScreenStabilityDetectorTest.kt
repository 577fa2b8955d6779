/*
 * Checks ScreenStabilityDetector.waitForStableScreenshot with PNG captures drawn under
 * Robolectric's native graphics. Each test feeds a fixed list of Base64 captures and then a
 * fallback. It compares the StabilityResult with the expected flag and capture.
 */
package io.dorderia.gptdriver_ktl.utils

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenStabilityDetectorTest {
    /** A 50x50 PNG of [colour] whose top-left pixel is [dot], as Base64. */
    private fun png(colour: Int, dot: Int = colour): String {
        // Two PNGs made with the same colour but different dots differ in one pixel only.
        val bitmap = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888).apply {
            eraseColor(colour)
            setPixel(0, 0, dot)
        }
        return ByteArrayOutputStream().use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
            Base64.encodeToString(it.toByteArray(), Base64.NO_WRAP)
        }
    }

    /** Waits on captures that come from [captures] in turn, then [after] for ever. */
    private fun waitOn(captures: List<String>, after: (Int) -> String) = runBlocking {
        var count = 0
        // count advances after each capture, so the list is used in order before the fallback
        // takes over. The 1 s timeout bounds the cases that never settle.
        ScreenStabilityDetector.waitForStableScreenshot(
            { (captures.getOrNull(count) ?: after(count)).also { count++ } },
            maxTimeoutSec = 1f,
            intervalSec = 0.01f
        )
    }

    private val notAnImage = "bm90IGFuIGltYWdl"

    @Test
    fun aStableScreenReturnsTheNewerCapture() {
        val newer = png(Color.WHITE, dot = Color.BLACK)
        // White, then white with one black corner pixel, counts as stable, and the second capture
        // is the one returned.
        assertEquals(ScreenStabilityDetector.StabilityResult(true, newer), waitOn(listOf(png(Color.WHITE), newer)) { notAnImage })
    }

    @Test
    fun aCaptureThatIsNotAnImageIsSkipped() {
        val newer = png(Color.WHITE, dot = Color.BLACK)
        assertEquals(
            ScreenStabilityDetector.StabilityResult(true, newer),
            waitOn(listOf(png(Color.WHITE), notAnImage, newer)) { notAnImage }
        )
    }

    @Test
    fun capturesThatKeepChangingReturnTheLastUnstableAtTheTimeout() {
        val screens = listOf(png(Color.WHITE), png(Color.BLACK))
        var last = ""
        // White and black alternate until the timeout. last holds the final capture handed out,
        // which comes back with false.
        val result = waitOn(emptyList()) { count -> screens[count % 2].also { last = it } }
        assertEquals(ScreenStabilityDetector.StabilityResult(false, last), result)
    }
}
