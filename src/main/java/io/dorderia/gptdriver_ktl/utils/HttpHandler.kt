/*
 * Builds JSON HTTP requests with OkHttp and suspends until the reply is parsed into a Gson
 * JsonObject. The public post and get calls both go through sendRequestAsync, which sets the
 * Accept header, attaches a body only for POST, and hands the built request to the Call.await
 * extension.
 */
package io.dorderia.gptdriver_ktl.utils

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class HttpHandler(timeoutInSeconds: Int = 60) {

    /**
     * One client is shared by every request from this instance; the same timeout, 60 seconds by
     * default, applies separately to connecting, writing and reading.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(timeoutInSeconds.toLong(), TimeUnit.SECONDS)
        .writeTimeout(timeoutInSeconds.toLong(), TimeUnit.SECONDS)
        .readTimeout(timeoutInSeconds.toLong(), TimeUnit.SECONDS)
        .build()

    private val gson = Gson()

    enum class Method {
        POST, GET, DELETE
    }

    suspend fun post(url: String, data: Map<String, Any>): JsonObject {
        return sendRequestAsync(url, Method.POST, data)
    }

    suspend fun get(url: String): JsonObject {
        return sendRequestAsync(url, Method.GET, null)
    }

    private val mediaTypeJson = "application/json; charset=utf-8".toMediaType()

    private suspend fun sendRequestAsync(
        url: String,
        method: Method,
        data: Map<String, Any>?
    ): JsonObject {
        val requestBuilder = Request.Builder()
            .url(url)
            .addHeader("Accept", "application/json")
            .addHeader("accept-encoding", "utf-8")


        when (method) {
            Method.POST -> {
                // The map is serialized with Gson, so its values must be types Gson can write; for
                // example mapOf("a" to 1) becomes {"a":1}.
                val requestBodyJson = gson.toJson(data)
                requestBuilder.post(requestBodyJson.toRequestBody(mediaTypeJson))
                requestBuilder.addHeader("content-type", "application/json; charset=utf-8")
            }

            Method.GET -> {
                requestBuilder.get()
            }

            Method.DELETE -> {
                requestBuilder.delete()
            }
        }

        val request = requestBuilder.build()

        return httpClient.newCall(request).await()
    }
}
