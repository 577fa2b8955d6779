/*
 * Checks how HttpHandler.post turns an answer into a JsonObject or an IOException. Each test
 * queues one answer on a MockWebServer and posts a body with api_key to it inside runBlocking.
 */
package io.dorderia.gptdriver_ktl.utils

import com.google.gson.JsonObject
import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Call.await through HttpHandler: how an answer that is not a JSON object comes back. */
class HttpHandlerTest {
    /**
     * JUnit builds a new instance for each test, so each test has its own server, which is shut
     * down after it.
     */
    private val server = MockWebServer()

    @After
    fun stop() = server.shutdown()

    private fun post(response: MockResponse) = runBlocking {
        server.enqueue(response)
        HttpHandler().post(server.url("/sessions/create").toString(), mapOf("api_key" to "key"))
    }

    @Test
    fun aNonSuccessAnswerIsAnIOExceptionCarryingTheBody() {
        val error = assertThrows(IOException::class.java) {
            post(MockResponse().setResponseCode(401).setBody("key refused"))
        }
        // The message names the status code and ends with the body.
        assertTrue(error.message!!.contains("401") && error.message!!.endsWith("Body: key refused"))
    }

    @Test
    fun anEmptyBodyIsAnEmptyObject() {
        assertEquals(JsonObject(), post(MockResponse().setBody("")))
    }

    @Test
    fun jsonThatIsNotAnObjectIsAnIOException() {
        assertThrows(IOException::class.java) { post(MockResponse().setBody("[\"sessionId\"]")) }
    }
}
