package io.dorderia.gptdriver_ktl.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.util.Base64
import android.util.Log
import android.util.Size
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.abs

/** TAG for logs of this class */
private const val TAG = "ScreenStabilityDetector"

/**
 * Checks for static screens by comparing successive screenshots
 */
object ScreenStabilityDetector {

    /**
     * A fun interface for capturing screenshots.
     */
    fun interface ScreenshotCapture {
        suspend fun captureBase64(): String
    }

    /**
     * A data class to hold the result of the stability check.
     * @param stable Whether the screen is considered stable.
     * @param originalScreenshotBase64 The full screenshot taken during the check.
     */
    data class StabilityResult(val stable: Boolean, val originalScreenshotBase64: String?)

    /**
     * Repeatedly takes screenshots until two consecutive images are similar enough
     * or the timeout is reached.
     *
     * @param capture A [ScreenshotCapture] lambda that provides the screenshots.
     * @param maxTimeoutSec Maximum seconds to wait for screen stability.
     * @param intervalSec Seconds to wait between capturing successive screenshots.
     * @param tolerance Allowed percentage (0.0–1.0) of differing pixels to still be considered stable.
     * @param pixelThreshold Maximum per-channel color difference (0–255) for two pixels to be considered different.
     *                       A higher value means more tolerance for subtle color variations.
     * @param downscaleSize Screenshots are scaled to this size before comparison.
     * @return A [StabilityResult] containing the stability status and the original full-sized screenshot.
     */
    suspend fun waitForStableScreenshot(
        capture: ScreenshotCapture,
        maxTimeoutSec: Float = 5f,
        intervalSec: Float = 0.05f,
        tolerance: Float = 0.001f,
        pixelThreshold: Int = 10,
        downscaleSize: Size = Size(300, 300)
    ): StabilityResult {
        val startTime = System.currentTimeMillis()
        val maxTimeoutMillis = (maxTimeoutSec * 1000).toLong()
        val intervalMillis = (intervalSec * 1000).toLong()

        var previousDownsampledImage: Bitmap? = null
        var lastScreenshotBase64: String? = null
        var lastFullScreenshot: Bitmap? = null

        /**
         * The deadline is checked only here, so an iteration that starts just before it still runs
         * its capture and delay, and the call can overrun maxTimeoutSec. A timeout of zero or less
         * skips the loop and returns unstable with a null screenshot.
         */
        while (System.currentTimeMillis() - startTime < maxTimeoutMillis) {
            try {
                lastFullScreenshot?.recycle() // Recycle old full screenshot

                val screenshotBase64 = capture.captureBase64()
                // Kept before decoding so that a timeout still returns the latest capture, even
                // when it could not be decoded.
                lastScreenshotBase64 = screenshotBase64

                val imageBytes = Base64.decode(screenshotBase64, Base64.NO_WRAP)
                val fullScreenshot = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)

                // decodeByteArray yields null for bytes that are not an image. The baseline is
                // left unchanged and the next capture is compared against it.
                if (fullScreenshot == null) {
                    nonBlockingDelay(intervalMillis)
                    continue
                }
                lastFullScreenshot = fullScreenshot

                val downsampledImage = withContext(Dispatchers.Default) {
                    scaleBitmap(fullScreenshot, downscaleSize)
                }

                // Copied into a val so it can be smart-cast to non-null inside the withContext
                // lambda.
                val currentPreviousImage = previousDownsampledImage
                if (currentPreviousImage != null) {
                    val isSimilar = withContext(Dispatchers.Default) {
                        areBitmapsSimilar(currentPreviousImage, downsampledImage, tolerance, pixelThreshold)
                    }
                    if (isSimilar) {
                        // Return the stable result with the full-sized original
                        currentPreviousImage.recycle()
                        downsampledImage.recycle()
                        // Returns the newer of the two matching captures.
                        return StabilityResult(true, screenshotBase64)
                    }
                    currentPreviousImage.recycle()
                }

                // Only one downsampled baseline is held at a time, because the previous one was
                // recycled above.
                previousDownsampledImage = downsampledImage

            } catch (e: Exception) {
                // Any failure is logged and the loop retries until the deadline.
                Log.e(TAG, "Error capturing or processing screenshot during stability check", e)
            } finally {
                // Wait between captures on every path, including the final return
                nonBlockingDelay(intervalMillis)
            }
        }

        // Timeout reached: clean up the last downsampled and full screenshots
        previousDownsampledImage?.recycle()
        lastFullScreenshot?.recycle()
        return StabilityResult(false, lastScreenshotBase64)
    }

    // Scales a bitmap to the target size.
    private fun scaleBitmap(source: Bitmap, targetSize: Size): Bitmap {
        val matrix = Matrix()
        val scaleX = targetSize.width.toFloat() / source.width
        val scaleY = targetSize.height.toFloat() / source.height
        matrix.postScale(scaleX, scaleY)
        // Each axis is scaled on its own, so aspect ratio is not kept. A 1080x2400 screenshot gets
        // factors of about 0.278 and 0.125 and ends near 300x300.
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    // Compares two bitmaps pixel-by-pixel, returning true if the difference is within the tolerance.
    private fun areBitmapsSimilar(bitmap1: Bitmap, bitmap2: Bitmap, tolerance: Float, pixelThreshold: Int): Boolean {
        if (bitmap1.width != bitmap2.width || bitmap1.height != bitmap2.height) {
            Log.w(TAG, "Bitmaps have different dimensions, cannot compare for similarity.")
            return false
        }

        val totalPixels = bitmap1.width * bitmap1.height
        var differentPixels = 0

        // Iterate through each pixel
        for (x in 0 until bitmap1.width) {
            for (y in 0 until bitmap1.height) {
                val pixel1 = bitmap1.getPixel(x, y)
                val pixel2 = bitmap2.getPixel(x, y)

                // Calculate the absolute difference for each color component
                val rDiff = abs(Color.red(pixel1) - Color.red(pixel2))
                val gDiff = abs(Color.green(pixel1) - Color.green(pixel2))
                val bDiff = abs(Color.blue(pixel1) - Color.blue(pixel2))

                // If any component's difference exceeds the threshold, count it as different
                if (rDiff > pixelThreshold || gDiff > pixelThreshold || bDiff > pixelThreshold) {
                    differentPixels++
                }
            }
        }

        val differenceRatio = differentPixels.toFloat() / totalPixels
        // At 300x300 (90000 pixels) with tolerance 0.001, up to 90 differing pixels still count as
        // stable.
        return differenceRatio <= tolerance
    }
}
