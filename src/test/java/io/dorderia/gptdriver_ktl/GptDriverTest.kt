/*
 * Checks GptDriver's public calls end to end against the DriverServiceStub that ComposeHost
 * starts. It covers session creation and ending, a multi-step execute on DemoScreen, single and
 * bulk assertions, extraction, and close. Each test builds its own driver on composeRule, and one
 * points the base URL property at a MockWebServer instead.
 */
package io.dorderia.gptdriver_ktl

import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.test.espresso.IdlingRegistry
import com.google.gson.JsonNull
import com.google.gson.JsonPrimitive
import java.io.IOException
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** One test a job, through GptDriver as a Compose UI test calls it. */
class GptDriverTest : ComposeHost() {
    private fun driver() = GptDriver("test-key", composeRule)

    @Test
    fun opensASessionAndEndsItOnce() {
        val driver = driver()
        // Only the first status reaches the service's record, because the session is over after
        // it.
        driver.setSessionStatus("failed")
        driver.setSessionStatus("success")
        assertEquals(listOf("failed"), service.statuses)
    }

    @Test
    fun refusedCreateThrowsIOException() {
        // The empty key makes the service answer 401.
        assertThrows(IOException::class.java) { GptDriver("", composeRule) }
    }

    @Test
    fun executeTapsTypesAndSwipesOverSeveralRounds() {
        // The swipe drags from 60 px below the list's centre to 60 px above it. This scrolls the
        // rows up, so Item 0 leaves the view.
        val list = centreOf("list").split(" ").map { it.toInt() }
        driver().execute(
            "tap ${centreOf("box")}; tap ${centreOf("field")}; type Hi there; " +
                "swipe ${list[0]} ${list[1] + 60} ${list[0]} ${list[1] - 60}"
        )
        composeRule.onNodeWithTag("taps").assertTextEquals("Taps: 1")
        composeRule.onNodeWithTag("field").assertTextEquals("Hi there")
        composeRule.onNodeWithText("Item 0").assertIsNotDisplayed()
    }

    @Test
    fun executeFailsWithTheServiceMessage() {
        val error = assertThrows(RuntimeException::class.java) { driver().execute("jump 1 2") }
        // execute wraps the failure, and its cause carries the service's text for the step it
        // could not read.
        assertTrue(error.cause!!.message!!.startsWith("Cannot read step 'jump 1 2'"))
    }

    @Test
    fun assertThrowsAssertionErrorWhenFalseAndRuntimeExceptionOnTransportFailure() {
        val driver = driver()
        driver.assert_("pixel ${centreOf("box")} is #FF0000")
        assertThrows(AssertionError::class.java) { driver.assert_("pixel ${centreOf("box")} is #00FF00") }
        // With the service closed, the next call can't connect. That shows up as RuntimeException
        // rather than AssertionError.
        service.close()
        assertThrows(RuntimeException::class.java) { driver.assert_("pixel ${centreOf("box")} is #FF0000") }
    }

    @Test
    fun assertBulkFailsOnAnyFalseOrMissingResult() {
        val box = centreOf("box")
        val driver = driver()
        // Passes with both spellings because colours are compared ignoring case.
        driver.assertBulk(listOf("pixel $box is #FF0000", "pixel $box is #ff0000"))
        assertThrows(AssertionError::class.java) {
            driver.assertBulk(listOf("pixel $box is #FF0000", "pixel $box is #00FF00"))
        }
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("""{"sessionId":"s"}"""))
            // This answer holds a result for the first text only, so the missing second one must
            // fail the bulk assertion.
            server.enqueue(MockResponse().setBody("""{"results":{"pixel $box is #FF0000":true}}"""))
            // The next driver uses this server; the following test's @Before sets the property
            // back.
            System.setProperty("gptdriver.baseUrl", server.url("/").toString().trimEnd('/'))
            assertThrows(AssertionError::class.java) {
                driver().assertBulk(listOf("pixel $box is #FF0000", "pixel $box is #00FF00"))
            }
        }
    }

    @Test
    fun extractReturnsTheValuesByKey() {
        val box = centreOf("box")
        // An unknown text comes back as JSON null, not as a missing key.
        val values = driver().extract(listOf("pixel $box", "screen size", "the title"))
        assertEquals(
            mapOf("pixel $box" to JsonPrimitive("#FF0000"), "screen size" to JsonPrimitive("320x470"), "the title" to JsonNull.INSTANCE),
            values
        )
    }

    @Test
    fun closeSendsNoStatusAndReleasesTheIdlingResource() {
        val driver = driver()
        val registered = IdlingRegistry.getInstance().resources.size
        driver.close()
        assertEquals(emptyList<String>(), service.statuses)
        // Creating the driver registered one idling resource, which close removes.
        assertEquals(registered - 1, IdlingRegistry.getInstance().resources.size)
    }
}
