/*
 * Runs WebDriver action groups straight through ComposeActionsHandler on DemoScreen and checks
 * what reaches the UI. perform wraps one group in a Command inside a success ExecuteResponse. It
 * then executes that response with a busy CountingIdlingResource. tapActions aims the pointer at
 * the centre of a node's root bounds.
 */
package io.dorderia.gptdriver_ktl.utils

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithTag
import androidx.test.espresso.idling.CountingIdlingResource
import io.dorderia.gptdriver_ktl.ComposeHost
import io.dorderia.gptdriver_ktl.types.Command
import io.dorderia.gptdriver_ktl.types.CommandData
import io.dorderia.gptdriver_ktl.types.ExecuteResponse
import io.dorderia.gptdriver_ktl.types.WebDriverActionGroup
import io.dorderia.gptdriver_ktl.types.WebDriverActionItem
import kotlinx.coroutines.runBlocking
import org.junit.Test

/** The rules of executeDeviceCommands, on the example's screen, in root coordinates. */
class ComposeActionsHandlerTest : ComposeHost() {
    private fun perform(type: String, vararg actions: WebDriverActionItem) = runBlocking {
        val group = WebDriverActionGroup(type, "1", null, actions.toList())
        val command = Command("action", "1", CommandData(listOf(group)))
        // Busy, as GptDriver holds it while it executes.
        val idlingResource = CountingIdlingResource("test").apply { increment() }
        ComposeActionsHandler(composeRule, idlingResource)
            .executeDeviceCommands(ExecuteResponse("success", listOf(command), null), intArrayOf(0, 0))
    }

    private fun tapActions(tag: String): Array<WebDriverActionItem> {
        val centre = composeRule.onNodeWithTag(tag).fetchSemanticsNode().boundsInRoot.center
        val move = WebDriverActionItem("pointerMove", x = centre.x.toDouble(), y = centre.y.toDouble())
        return arrayOf(move, WebDriverActionItem("pointerDown"), WebDriverActionItem("pause", 50), WebDriverActionItem("pointerUp"))
    }

    private fun key(type: String, value: String) = WebDriverActionItem(type, value = value)

    @Test
    fun onlyFourPointerActionsTap() {
        // Without pointerUp, the three actions make no tap.
        perform("pointer", *tapActions("box").take(3).toTypedArray())
        composeRule.onNodeWithTag("taps").assertTextEquals("Taps: 0")
        // All four actions together make one tap.
        perform("pointer", *tapActions("box"))
        composeRule.onNodeWithTag("taps").assertTextEquals("Taps: 1")
    }

    @Test
    fun keyTextIsTypedOnceAtEachPauseWithShiftForUpperCaseAndSymbolsAndEnterForTheEnterKey() {
        perform("pointer", *tapActions("field"))
        perform(
            "key", key("keyDown", "a"), key("keyUp", "a"), WebDriverActionItem("pause", 10),
            key("keyDown", "B"), key("keyUp", "B"), key("keyDown", "!(x)"), key("keyDown", "\uE007"), WebDriverActionItem("pause", 0)
        )
        composeRule.onNodeWithTag("field").assertTextEquals("aB!(x)\n")
    }
}
