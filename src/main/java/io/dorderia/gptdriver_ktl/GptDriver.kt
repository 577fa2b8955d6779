package io.dorderia.gptdriver_ktl

import android.util.Log
import android.util.Size
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.idling.CountingIdlingResource
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.google.gson.Gson
import io.dorderia.gptdriver_ktl.types.ExecuteResponse
import io.dorderia.gptdriver_ktl.utils.ComposeActionsHandler
import io.dorderia.gptdriver_ktl.utils.HttpHandler
import io.dorderia.gptdriver_ktl.utils.ScreenStabilityDetector
import io.dorderia.gptdriver_ktl.utils.getContentViewOffset
import io.dorderia.gptdriver_ktl.utils.nonBlockingDelay
import java.io.Closeable
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * File-private, so only code in GptDriver.kt can use these constants.
 */
private const val TAG = "GptDriver"

private const val GPT_DRIVER_BASE_URL = "https://api.driverservice.example"

/** The service address: the JVM system property gptdriver.baseUrl when set, read at each use. */
private val baseUrl: String get() = System.getProperty("gptdriver.baseUrl", GPT_DRIVER_BASE_URL)

/**
 * GptDriver is the main class for interacting with the GptDriver service.
 * It manages a session with the GPT Driver service and automated UI interactions.
 *
 * Upon initialization, it creates a new session with the GPT Driver service.
 * Key methods include:
 * - [execute]: To send a natural language command to be performed on the UI.
 * - [assert_]: To check if a certain assertion is true on the current UI.
 * - [assertBulk]: To check multiple assertions at once.
 * - [extract]: To extract information from the current UI.
 * - [setSessionStatus]: (Internal/Advanced) Allows manually setting the status of the current session.
 *
 * GptDriver is [Closeable], and [close] should be called to clean up resources.
 *
 * Note: Screenshots are captured on the main thread. The public methods are blocking
 * and should be called from a background thread.
 *
 * @param apiKey Your API key for the GPT Driver service.
 * @param composeTestRule The Jetpack Compose test rule used to interact with the Compose UI hierarchy.
 * @param deviceName Optional custom name for the device, defaults to "ComposeDevice".
 * @param platformVersion Optional platform version string, defaults to "N/A".
 */
class GptDriver(
    private val apiKey: String,
    private val composeTestRule: ComposeTestRule,
    private val deviceName: String = "ComposeDevice",
    private val platformVersion: String = "N/A"
) : Closeable {
    private val httpHandler = HttpHandler()
    private val idlingResource = CountingIdlingResource("GptDriverIdlingResource")
    private val composeActionsHandler = ComposeActionsHandler(composeTestRule, idlingResource)
    private val gson = Gson()

    /**
     * SupervisorJob keeps one failed child from cancelling the scope. Only the constructor's
     * runBlocking runs in this context, and close() cancels it.
     */
    private val driverScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private var gptDriverSessionId: String? = null

    /**
     * Resolved once, on the first executed command, and then cached, so a later change of activity
     * or layout is not picked up. If there is no resumed ComponentActivity, or the lookup throws,
     * the offset falls back to (0, 0).
     */
    private val contentViewOffset: IntArray by lazy {
        try {
            val instrumentation = InstrumentationRegistry.getInstrumentation()
            var activity: ComponentActivity? = null
            // The activity lifecycle monitor must be queried on the main thread, so the lookup
            // blocks until the main thread has run it.
            instrumentation.runOnMainSync {
                val activities = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)
                // Only the first resumed activity is used, and it must be a ComponentActivity.
                if (activities.iterator().hasNext()) {
                    activity = activities.iterator().next() as? ComponentActivity
                }
            }
            activity?.let { getContentViewOffset(it) } ?: intArrayOf(0, 0)
        } catch (e: Exception) {
            intArrayOf(0, 0)
        }
    }

    init {
        Log.i(TAG, "Initializing GptDriver and starting session...")
        // The idling resource is busy while the session is created, so Espresso-synchronised calls
        // wait for it.
        IdlingRegistry.getInstance().register(idlingResource)
        idlingResource.increment()
        try {
            runBlocking(driverScope.coroutineContext) {
                startSession()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error during GptDriver initialization or startSession", e)
            IdlingRegistry.getInstance().unregister(idlingResource)
            // Any failure makes construction throw, so a constructed instance always holds a
            // session ID.
            throw IOException("Failed to initialize GptDriver and start session", e)
        } finally {
            idlingResource.decrement()
        }
    }

    private suspend fun startSession() {
        Log.i(TAG, ">> Starting session...")
        createGptDriverSession()
        Log.i(TAG, ">> Driver initialized")
        Log.i(TAG, ">> Session created. Monitor execution at: ${getSessionLink()}")
    }

    private suspend fun createGptDriverSession() {
        Log.i(TAG, ">> Creating GPT Driver session...")

        val requestBodyMap = mapOf(
            "api_key" to apiKey,
            "device_config" to mapOf(
                "platform" to "Android_Compose",
                "device" to deviceName,
                "osVersion" to platformVersion
            )
        )

        val response = httpHandler.post(
            "$baseUrl/sessions/create",
            requestBodyMap
        )

        val newSessionId = response.get("sessionId")?.asString
        if (newSessionId != null) {
            // Every later request interpolates this ID into its URL path.
            gptDriverSessionId = newSessionId
            Log.i(TAG, ">> Session ID received: $gptDriverSessionId")
        } else {
            throw IOException("Failed to create session: sessionId missing in response. Response: $response")
        }
    }

    private fun getSessionLink(): String? {
        return gptDriverSessionId?.let { "https://app.driverservice.example/gpt-driver/sessions/$it" }
    }

    /**
     * Sets the status of the current GPT Driver session.
     *
     * The method will also clear the local `gptDriverSessionId` after attempting to send the status.
     *
     * @param status The status to set for the session.
     */
    fun setSessionStatus(status: String) {
        // The ID is cleared in finally even if the request fails, so a status is sent at most once
        // per session. Later calls only log a warning. Only IOException is caught, and other
        // exceptions still propagate.
        runBlocking {
            if (gptDriverSessionId == null) {
                Log.w(TAG, "No active session to set status for.")
                return@runBlocking
            }
            idlingResource.increment()
            Log.i(TAG, ">> Setting session status to: $status for session $gptDriverSessionId")
            val requestBodyMap = mapOf(
                "api_key" to apiKey,
                "status" to status
            )
            try {
                httpHandler.post(
                    "$baseUrl/sessions/$gptDriverSessionId/stop",
                    requestBodyMap
                )
            } catch (e: IOException) {
                Log.e(
                    TAG,
                    "Failed to set session status for $gptDriverSessionId to $status",
                    e
                )
            } finally {
                idlingResource.decrement()
                gptDriverSessionId = null
            }
        }
    }

    /**
     * Executes a command on the UI using natural language.
     *
     * This method interacts with the GPT Driver service to perform the action described
     * in the command on the current UI. The command can be something like
     * "Tap on the login button" or "Type 'hello' into the search field".
     *
     * The actual UI interaction is performed by the [ComposeActionsHandler].
     *
     * @param command The natural language command to execute.
     * @throws RuntimeException if command execution fails.
     */
    fun execute(command: String) {
        runBlocking {
            Log.i(TAG, ">> Executing command: $command")
            idlingResource.increment()
            try {
                gptHandler(command)
            } catch (e: Exception) {
                Log.e(TAG, "Exception during execute for command: '$command'", e)
                throw RuntimeException("Command execution failed: '$command'", e)
            } finally {
                idlingResource.decrement()
            }
        }
    }

    /**
     * Asserts that a single condition is true on the current UI.
     *
     * @param assertion The natural language assertion to check (e.g., "Page title is 'Home'").
     * @throws AssertionError if the assertion fails.
     * @throws RuntimeException if the assertion check itself fails (e.g., network error).
     */
    fun assert_(assertion: String) {
        runBlocking {
            idlingResource.increment()
            try {
                val result = checkBulk(listOf(assertion))
                // A null or missing result for this assertion counts as a failure.
                if (result[assertion] != true) {
                    // AssertionError is an Error, not an Exception, so the catch below does not
                    // wrap it. It reaches the caller unchanged.
                    throw AssertionError("Failed assertion: $assertion")
                }
                Log.i(TAG, ">>\t Assertion successful: $assertion")
            } catch (e: Exception) {
                Log.e(TAG, "Exception during assert for: '$assertion'", e)
                // Only non-assertion failures, such as network errors or a bad cast, are wrapped
                // here.
                throw RuntimeException("Assertion failed: '$assertion'", e)
            } finally {
                idlingResource.decrement()
            }
        }
    }

    /**
     * Asserts that multiple conditions are true on the current UI.
     *
     * @param assertions A list of natural language assertions to check.
     * @throws AssertionError if any assertion fails.
     * @throws RuntimeException if the bulk assertion check itself fails.
     */
    fun assertBulk(assertions: List<String>) {
        // There is no runBlocking here, because checkBulk starts its own.
        idlingResource.increment()
        try {
            val result = checkBulk(assertions)
            // As in assert_, a null or missing result for an assertion counts as a failure.
            assertions.forEach { assertion ->
                if (result[assertion] != true) {
                    throw AssertionError("Failed assertion: $assertion")
                }
            }
            Log.i(TAG, ">>\t All assertions successful")
        } catch (e: Exception) {
            Log.e(TAG, "Exception during assertBulk for: '$assertions'", e)
            throw RuntimeException("Bulk assertion failed: '$assertions'", e)
        } finally {
            idlingResource.decrement()
        }
    }

    private fun checkBulk(conditions: List<String>): Map<String, Boolean> {
        return runBlocking {
            Log.i(TAG, ">> Checking conditions: $conditions")

            val base64Screenshot = getStableScreenshot()

            val requestBodyMap = mapOf(
                "api_key" to apiKey,
                "base64_screenshot" to base64Screenshot,
                "assertions" to conditions,
                "command" to "Assert: $conditions"
            )

            val response = httpHandler.post(
                "$baseUrl/sessions/$gptDriverSessionId/assert",
                requestBodyMap
            )

            val results = response.getAsJsonObject("results")
            Log.i(TAG, ">>\t Check results: $results")
            // Each value must be convertible by asBoolean. A response without "results" yields an
            // empty map.
            results?.entrySet()?.associate { entry -> Pair(entry.key, entry.value.asBoolean) }
                ?: emptyMap()
        }
    }

    /**
     * Extracts information from the current UI.
     *
     * @param extractions A list of what to extract (e.g., ["username field value", "main heading text"]).
     * @return A map where keys are the extraction requests and values are the extracted data as JSON elements.
     */
    fun extract(extractions: List<String>): Map<String, Any> {
        return runBlocking {
            Log.i(TAG, ">> Extracting: $extractions")
            idlingResource.increment()
            try {
                val base64Screenshot = getStableScreenshot()

                val requestBodyMap = mapOf(
                    "api_key" to apiKey,
                    "base64_screenshot" to base64Screenshot,
                    "extractions" to extractions,
                    "command" to "Extract: $extractions"
                )

                val response = httpHandler.post(
                    "$baseUrl/sessions/$gptDriverSessionId/extract",
                    requestBodyMap
                )

                val results = response.getAsJsonObject("results")
                Log.i(TAG, ">>\t Extraction results: $results")

                // Values stay as JSON elements and are not converted.
                results?.entrySet()?.associate { entry -> Pair(entry.key, entry.value) }
                    ?: emptyMap()
            } catch (e: Exception) {
                Log.e(TAG, "Exception during extract for: '$extractions'", e)
                throw RuntimeException("Extraction failed: '$extractions'", e)
            } finally {
                idlingResource.decrement()
            }
        }
    }

    private suspend fun getStableScreenshot(): String {
        val capture = object : ScreenStabilityDetector.ScreenshotCapture {
            override suspend fun captureBase64(): String {
                // Screenshots are taken on the main thread, while the stability loop itself runs
                // on the caller's dispatcher.
                return withContext(Dispatchers.Main) {
                    composeActionsHandler.takeScreenshot()
                }
            }
        }

        // Captures are repeated every 20 ms for up to 5 seconds. Stability is judged on a 600x600
        // downscaled copy, but the full-size capture is returned.
        val result = ScreenStabilityDetector.waitForStableScreenshot(
            capture = capture,
            maxTimeoutSec = 5f,
            intervalSec = 0.02f,
            tolerance = 0.01f,
            downscaleSize = Size(600, 600)
        )
        // A null capture after the stability wait is reported as an IOException.
        return result.originalScreenshotBase64 ?: throw IOException("Failed to obtain a valid screenshot after stability check.")
    }

    private suspend fun gptHandler(command: String) {
        // Each round takes a fresh stable screenshot and asks the service for the next step. The
        // loop ends only when the status is neither "inProgress" nor "failed".
        while (true) {
            val base64Screenshot = getStableScreenshot()

            Log.i(TAG, ">>\t Asking GPT Driver for next action...")

            val requestBodyMap = mapOf(
                "api_key" to apiKey,
                "base64_screenshot" to base64Screenshot,
                "command" to command
            )

            val response = httpHandler.post(
                "$baseUrl/sessions/$gptDriverSessionId/execute",
                requestBodyMap
            )

            // The status values compared below come from this parsed response.
            val executeResponse = gson.fromJson(response, ExecuteResponse::class.java)

            if (executeResponse.status == "failed") {
                // On failure the service puts its message in the first gptCommands entry. The
                // fallback text is used if that list is null or empty.
                val errorMessage = executeResponse.gptCommands?.firstOrNull() ?: "Execution failed by GPT Driver"
                Log.e(TAG, "GPT Driver execution failed: $errorMessage")
                throw RuntimeException(errorMessage)
            }

            // Commands are executed before the status check. This means the final response's
            // commands are still performed before the loop exits.
            composeActionsHandler.executeDeviceCommands(executeResponse, contentViewOffset)

            if (executeResponse.status == "inProgress") {
                // This waits 1000 ms before the next screenshot so the UI can react to the
                // commands just executed.
                nonBlockingDelay(1000)
            } else {
                break
            }
        }
    }

    /**
     * The driver scope is cancelled and the idling resource unregistered. No session status is
     * sent, and setSessionStatus has to be called separately.
     */
    override fun close() {
        Log.i(TAG, "Closing GptDriver, cancelling driverScope.")
        driverScope.cancel(CancellationException("GptDriver instance closed"))
        IdlingRegistry.getInstance().unregister(idlingResource)
    }
}
