package io.dorderia.gptdriver_ktl.utils

import android.app.Activity
import android.util.Log
import android.view.View
import kotlinx.coroutines.delay

/** TAG for logs of this class */
private const val TAG = "GptDriverHelpers"

// --- Delay Utilities --- //

suspend fun nonBlockingDelay(milliseconds: Long) {
    // Zero or negative durations return at once without suspending.
    if (milliseconds <= 0) return
    try {
        delay(milliseconds) // Suspends the calling coroutine.
    } catch (e: InterruptedException) {
        Log.e(TAG, "Delay was interrupted", e)
        Thread.currentThread().interrupt() // Restore interruption status.
    }
}

/**
 * Blocks the calling thread. On interrupt it logs, sets the interrupt flag again and returns early
 * instead of throwing.
 */
fun blockingDelay(milliseconds: Long) {
    if (milliseconds <= 0) return
    try {
        Thread.sleep(milliseconds) // Blocks the current thread.
    } catch (e: InterruptedException) {
        Log.e(TAG, "Blocking delay was interrupted", e)
        Thread.currentThread().interrupt() // Restore interruption status.
    }
}

// --- View Utilities --- //

/**
 * Calculates the offset of the content view within the activity window.
 * This can be useful for translating coordinates between screen and view space.
 *
 * @param activity The current activity.
 * @return An IntArray containing the x and y offsets.
 */
fun getContentViewOffset(activity: Activity): IntArray {
    // Starts as (0, 0), which is also the result when no content view is found.
    val offset = IntArray(2) // x, y
    // Find the content root view (android.R.id.content)
    val contentView: View? = activity.findViewById(android.R.id.content)
    if (contentView != null) {
        // Get the location of the contentView relative to the top-left of its window.
        contentView.getLocationInWindow(offset) // Sets offset[0] and offset[1]
    } else {
        // Fallback if the content view isn't found
        offset[0] = 0
        offset[1] = 0
    }
    // Index 0 holds x and index 1 holds y, in window coordinates.
    Log.d(TAG, "Content view offset set -> ${offset[0]}, ${offset[1]}")
    return offset
}
