/*
 * Replays WebDriver-style action commands against a Compose UI under test, and captures the
 * resumed activity as a Base64 PNG. executeDeviceCommands walks each command's action groups. It
 * sends "pointer" groups to handlePointerActions, which picks a click or a swipe from the size and
 * shape of the list, and "key" groups to handleKeyActions, which buffers keyDown values and types
 * them one character at a time through typeCharacter and charToKey. Pointer coordinates are
 * shifted by a content view offset before being sent to the root node. Each click, swipe batch or
 * typing burst runs between a decrement and an increment of the shared CountingIdlingResource, so
 * the counter returns to its earlier value even when input throws.
 */
package io.dorderia.gptdriver_ktl.utils

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Base64
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.espresso.idling.CountingIdlingResource
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import io.dorderia.gptdriver_ktl.types.ExecuteResponse
import io.dorderia.gptdriver_ktl.types.WebDriverActionItem
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.delay

/** TAG for logs of this class */
private const val TAG = "GptDriver"

/**
 * Sends all input to the root node of composeTestRule, and lowers idlingResource by one for the
 * length of each input batch.
 */
@SuppressLint("RestrictedApi") // For ActivityLifecycleMonitorRegistry
@OptIn(ExperimentalTestApi::class, ExperimentalComposeUiApi::class)
class ComposeActionsHandler (
    private val composeTestRule: ComposeTestRule,
    private val idlingResource: CountingIdlingResource,
) {

    /**
     * Expects lowercase input: an uppercase letter falls to Key.Unknown, so typeCharacter
     * lowercases first. Shifted symbols map to the key of their unshifted form, for example '!' to
     * Key.One and '?' to Key.Slash, so Shift must be held by the caller. Any character not listed
     * gives Key.Unknown.
     */
    private fun charToKey(c: Char): Key =
        when (c) {
            'a'  -> Key.A; 'b' -> Key.B; 'c' -> Key.C; 'd' -> Key.D
            'e'  -> Key.E; 'f' -> Key.F; 'g' -> Key.G; 'h' -> Key.H
            'i'  -> Key.I; 'j' -> Key.J; 'k' -> Key.K; 'l' -> Key.L
            'm'  -> Key.M; 'n' -> Key.N; 'o' -> Key.O; 'p' -> Key.P
            'q'  -> Key.Q; 'r' -> Key.R; 's' -> Key.S; 't' -> Key.T
            'u'  -> Key.U; 'v' -> Key.V; 'w' -> Key.W; 'x' -> Key.X
            'y'  -> Key.Y; 'z' -> Key.Z
            '0'  -> Key.Zero; '1' -> Key.One; '2' -> Key.Two; '3' -> Key.Three
            '4'  -> Key.Four; '5' -> Key.Five; '6' -> Key.Six; '7' -> Key.Seven
            '8'  -> Key.Eight; '9' -> Key.Nine
            '.'  -> Key.Period
            ','  -> Key.Comma
            ';'  -> Key.Semicolon
            '-'  -> Key.Minus
            '+'  -> Key.Plus
            '='  -> Key.Equals
            '/'  -> Key.Slash
            '\\' -> Key.Backslash
            '('  -> Key.Nine      // Shift-needed
            ')'  -> Key.Zero      // Shift-needed
            '['  -> Key.LeftBracket
            ']'  -> Key.RightBracket
            ' '  -> Key.Spacebar
            '?'  -> Key.Slash     // Shift-needed
            '!'  -> Key.One       // Shift-needed
            '@'  -> Key.At
            '#'  -> Key.Pound
            '$'  -> Key.Four      // Shift-needed
            '%'  -> Key.Five      // Shift-needed
            '^'  -> Key.Six       // Shift-needed
            '&'  -> Key.Seven     // Shift-needed
            '*'  -> Key.Eight     // Shift-needed
            '_'  -> Key.Minus     // Shift-needed
            '\t' -> Key.Tab
            '\n' -> Key.Enter
            '\r' -> Key.Enter
            '\b' -> Key.Backspace
            else -> Key.Unknown
        }

    /**
     * Coordinates are in the root node's pixel space and are passed as a float Offset without
     * further adjustment.
     */
    private fun click(x: Int, y: Int) {
        composeTestRule.onRoot().performTouchInput {
            click(
                position = Offset(x.toFloat(), y.toFloat())
            )
        }
    }

    /**
     * The 200 ms default applies only when no duration is given; handleSwipeActions always passes
     * its own value.
     */
    private fun swipe(startX: Int, startY: Int, endX: Int, endY: Int, durationMillis: Long = 200L) {
        val startOffset = Offset(startX.toFloat(), startY.toFloat())
        val endOffset = Offset(endX.toFloat(), endY.toFloat())
        composeTestRule.onRoot().performTouchInput {
            swipe(
                start = startOffset,
                end = endOffset,
                durationMillis = durationMillis
            )
        }
    }

    /**
     * Sends keys one character at a time and calls blockingDelay(100) after each one, so "hi" is
     * two key presses, each followed by that call.
     */
    private fun typeText(text: String) {
        text.forEach { char ->
            typeCharacter(char)
            blockingDelay(100)
        }
    }

    /**
     * Shift is needed for uppercase letters and for the listed symbols. For example, 'A'
     * lowercases to 'a' and becomes Key.A, while '(' is unchanged by lowercaseChar and becomes
     * Key.Nine. ShiftLeft is pressed before the key and released after it, so the press is seen as
     * shifted.
     */
    private fun typeCharacter(char: Char) {
        val requiresShift = char in "!$%^&*()?_" || char.isUpperCase()
        if (requiresShift) {
            val baseChar = char.lowercaseChar()
            val key = charToKey(baseChar)
            composeTestRule.onRoot().performKeyInput {
                keyDown(Key.ShiftLeft)
                keyDown(key)
                keyUp(key)
                keyUp(Key.ShiftLeft)
            }
        } else {
            val key = charToKey(char)
            composeTestRule.onRoot().performKeyInput {
                keyDown(key)
                keyUp(key)
            }
        }
    }

    /**
     * Takes a screenshot of the currently resumed activity and encodes it to a Base64 PNG string.
     *
     * @return A Base64 encoded string of the screenshot in PNG format.
     * @throws IllegalStateException if no activity is resumed or its root view has no dimensions.
     * @throws RuntimeException if taking the screenshot or encoding fails.
     */
    fun takeScreenshot(): String {
        // Uses the first activity in the RESUMED stage and requires it to be a ComponentActivity;
        // if there is none, or it is another type, this throws before any bitmap is made.
        val activity = ActivityLifecycleMonitorRegistry.getInstance()
            .getActivitiesInStage(Stage.RESUMED)
            .firstOrNull() as? ComponentActivity
            ?: throw IllegalStateException("No resumed activity found. Screenshots can only be taken when an activity is active and resumed.")

        val rootView = activity.window.decorView.rootView
        // Checked before createBitmap, which cannot build a bitmap with a zero width or height.
        if (rootView.width == 0 || rootView.height == 0) {
            throw IllegalStateException(
                "Root view for activity ${activity.javaClass.simpleName} has no dimensions. " +
                        "Width: ${rootView.width}, Height: ${rootView.height}. " +
                        "Activity might not be fully rendered."
            )
        }

        // Declared outside the try so that finally can recycle it whether capture succeeds or
        // fails.
        var bitmap: Bitmap? = null
        return try {
            bitmap = Bitmap.createBitmap(rootView.width, rootView.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            rootView.draw(canvas)

            // PNG is lossless, so the quality argument 90 has no effect on the output. NO_WRAP
            // yields one line with no newline characters.
            ByteArrayOutputStream().use { outputStream ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream)
                val byteArray = outputStream.toByteArray()
                Base64.encodeToString(byteArray, Base64.NO_WRAP)
            }
        } catch (e: Exception) {
            // Any failure during drawing, compressing or encoding is rethrown with the activity
            // name, and the original exception is kept as its cause.
            throw RuntimeException("Failed to capture or encode screenshot for ${activity.javaClass.simpleName}", e)
        } finally {
            // Runs after the Base64 string has been built, so freeing the pixels does not affect
            // the returned value.
            bitmap?.recycle()
        }
    }

    /**
     * Executes the commands of [executeResponse], shifting pointer coordinates by [contentViewOffset].
     */
    suspend fun executeDeviceCommands(executeResponse: ExecuteResponse, contentViewOffset: IntArray) {
        // A response with null commands returns at once and performs nothing.
        val commandsToExecute = executeResponse.commands ?: return
        val gptCommands = executeResponse.gptCommands

        for ((index, cmd) in commandsToExecute.withIndex()) {
            // Logs the entry of gptCommands at the same position as the command being executed.
            gptCommands?.let { Log.i(TAG, ">>\t Performing action ${it[index]}") }
            val actionGroups = cmd.data?.actions
            if (actionGroups.isNullOrEmpty()) {
                // If there are no actions in this command group, skip it.
                continue
            }

            for (actionGroup in actionGroups) {
                val actionsInGroup = actionGroup.actions
                if (actionsInGroup.isNullOrEmpty()) continue

                // An unknown group type is only logged; the remaining groups and commands still
                // run.
                when (actionGroup.type) {
                    "pointer" -> handlePointerActions(actionsInGroup, contentViewOffset)
                    "key" -> handleKeyActions(actionsInGroup)
                    else -> Log.w(TAG, "Unsupported action group type: ${actionGroup.type}")
                }
            }
        }
    }

    /**
     * Handles click actions.
     */
    private fun handleClickAction(actions: List<WebDriverActionItem>, contentViewOffset: IntArray) {
        // handlePointerActions has already checked these are non-null. Example: a tap at (500,
        // 800) with an offset of [0, 120] clicks at (500, 680).
        val tapX = actions[0].x!!.toInt()
        val tapY = actions[0].y!!.toInt()
        val viewX = contentViewOffset[0]
        val viewY = contentViewOffset[1]
        val adjustedTapX = tapX - viewX
        val adjustedTapY = tapY - viewY

        // Lowering the count around the click and calling waitForIdle lets Compose settle before
        // the count is restored in finally, which also runs if click throws.
        idlingResource.decrement()
        try {
            click(adjustedTapX, adjustedTapY)
            composeTestRule.waitForIdle()
        } finally {
            idlingResource.increment()
        }
    }

    /**
     * Handles swipe actions.
     */
    private fun handleSwipeActions(actions: List<WebDriverActionItem>, contentViewOffset: IntArray) {
        // Each five actions count as one repetition: ten actions give two swipes, while seven give
        // one. Only actions[0] and actions[3] supply coordinates, so every repetition follows the
        // same path.
        val numberOfTimes = actions.size / 5
        val viewX = contentViewOffset[0]
        val viewY = contentViewOffset[1]

        val initialX = actions[0].x!!.toInt()
        val initialY = actions[0].y!!.toInt()
        val finalX = actions[3].x!!.toInt()
        val finalY = actions[3].y!!.toInt()

        val adjustedInitialX = initialX - viewX
        val adjustedInitialY = initialY - viewY
        val adjustedFinalX = finalX - viewX
        val adjustedFinalY = finalY - viewY

        // A fixed duration of one second per swipe, replacing the 200 ms default of swipe.
        val swipeActionDurationMillis = 1000L

        idlingResource.decrement()
        try {
            for (i in 0 until numberOfTimes) {
                swipe(adjustedInitialX, adjustedInitialY, adjustedFinalX, adjustedFinalY, swipeActionDurationMillis)
            }
        } finally {
            idlingResource.increment()
        }
    }

    /**
     * Dispatcher for pointer actions. Determines if the actions represent a click or a swipe.
     */
    private fun handlePointerActions(actions: List<WebDriverActionItem>, contentViewOffset: IntArray) {
        // An empty list is logged and ignored.
        if (actions.isEmpty()) {
            Log.w(TAG, "handlePointerActions called with empty actions list.")
            return
        }
        // Click: exactly four actions, the first being a pointerMove with coordinates.
        if (actions.size == 4 && actions[0].type == "pointerMove" && actions[0].x != null && actions[0].y != null) {
            handleClickAction(actions, contentViewOffset)
            return
        }

        // Swipe: at least five actions, the first being a pointerMove with coordinates,
        // and actions[3] carrying the end coordinates.
        if (actions.size >= 5 &&
            actions[0].type == "pointerMove" && actions[0].x != null && actions[0].y != null &&
            actions[3].x != null && actions[3].y != null) {
            handleSwipeActions(actions, contentViewOffset)
            return
        }
    }

    /**
     * Handles key actions by accumulating text from "keyDown" events.
     * "pause" events are used as hints to perform the accumulated text input.
     */
    private suspend fun handleKeyActions(actions: List<WebDriverActionItem>) {
        // Collects keyDown values until a positive pause or the end of the list triggers typing.
        val textToType = StringBuilder()

        for (actionItem in actions) {
            if (actionItem.type == "keyDown" && actionItem.value != null) {
                // The WebDriver Enter key, U+E007 as decoded from its JSON escape, is typed as a
                // newline (Enter).
                if (actionItem.value == "\uE007") {
                    textToType.append("\n")
                } else {
                    // Any other value is appended whole, so a value of several characters is typed
                    // in full.
                    textToType.append(actionItem.value)
                }
            }

            // Check for pause event as a hint to execute pending text
            if (actionItem.type == "pause" && actionItem.duration != null && actionItem.duration > 0) {
                // If there's accumulated text, execute it *before* the pause
                if (textToType.isNotEmpty()) {
                    // Typing runs between a decrement and an increment of the idling count, with
                    // waitForIdle before the count is restored.
                    idlingResource.decrement()
                    try {
                        typeText(textToType.toString())
                        composeTestRule.waitForIdle()
                    } finally {
                        idlingResource.increment()
                    }
                    // Cleared so that text already typed is not typed again at a later pause or by
                    // the final flush.
                    textToType.clear()
                }
                // Then perform the pause
                delay(actionItem.duration)
            }
        }

        // After processing all actions, if there's any text left in the buffer, execute it.
        if (textToType.isNotEmpty()) {
            // Types text that follows the last positive pause. For example, keyDown "h" then "i"
            // with no pause are typed here as "hi".
            idlingResource.decrement()
            try {
                typeText(textToType.toString())
                composeTestRule.waitForIdle()
            } finally {
                idlingResource.increment()
            }
        }
    }
}
