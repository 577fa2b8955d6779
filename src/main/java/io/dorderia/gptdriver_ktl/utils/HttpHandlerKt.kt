/*
 * Bridges OkHttp's callback API to coroutines: the call is enqueued on OkHttp's dispatcher and the
 * coroutine resumes once, with either a parsed JsonObject or an IOException. Non-2xx replies,
 * bodies that are not a JSON object, and transport failures all surface as IOException, while an
 * empty body or the literal null yields an empty JsonObject. Cancelling the coroutine cancels the
 * underlying call.
 */
@file:JvmName("HttpHandlerKt")

package io.dorderia.gptdriver_ktl.utils

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

// Enqueues the call and suspends until the response body is parsed as a JsonObject.
suspend fun Call.await(): JsonObject {
    return suspendCancellableCoroutine { continuation ->
        enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Once the coroutine is cancelled, the cancel() call below makes OkHttp report an
                // IOException here, and that error is not forwarded.
                if (continuation.isCancelled) return
                continuation.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path, including the early return for an error
                // code, so the connection is released.
                response.use {
                    if (!it.isSuccessful) {
                        val errorBody = it.body?.string() ?: "null"
                        continuation.resumeWithException(IOException("Unexpected HTTP code ${it.code} response: ${it.message} Body: $errorBody"))
                        return
                    }
                    val bodyString = it.body?.string()
                    // For example, a body of "" or "NULL" resumes with an empty object instead of
                    // failing in the parser.
                    if (bodyString.isNullOrEmpty() || bodyString.equals(
                            "null",
                            ignoreCase = true
                        )
                    ) {
                        continuation.resume(JsonObject())
                    } else {
                        try {
                            // Use JsonParser for lenient parsing
                            val jsonObject =
                                JsonParser.parseString(bodyString).asJsonObject
                            continuation.resume(jsonObject)
                        } catch (e: Exception) {
                            // Catches syntax errors and non-object JSON
                            continuation.resumeWithException(
                                IOException(
                                    "Failed to parse JSON response: $bodyString",
                                    e
                                )
                            )
                        }
                    }
                }
            }
        })
        continuation.invokeOnCancellation {
            try {
                cancel()
            } catch (ex: Throwable) {
                // Ignore
            }
        }
    }
}
