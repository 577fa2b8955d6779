/*
 * A plain stand-in for the remote driver service, which can't be had here; the example and the
 * tests run against it. It serves the five calls the library makes on 127.0.0.1, on a free port,
 * and computes each answer from the request:
 * - sessions/create: 401 when api_key is empty, else a new sessionId.
 * - sessions/{id}/execute: reads the command as steps separated by ";" (`tap X Y`,
 *   `swipe X1 Y1 X2 Y2`, `type TEXT`, in screenshot pixels) and answers one step a round as
 *   WebDriver actions, "inProgress" while steps remain and "success" after the last; a step it
 *   can't read is "failed" with the reason in gptCommands.
 * - sessions/{id}/assert: `pixel X Y is #RRGGBB`, judged on the screenshot; other text is false.
 * - sessions/{id}/extract: `pixel X Y` gives "#RRGGBB" and `screen size` gives "WxH"; other text null.
 * - sessions/{id}/stop: records the status and ends the session; an unknown session gets 404.
 * It reads no text off the screen: it is no model, only enough service for the library to run.
 */
package stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.Closeable
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO

class DriverServiceStub : Closeable {
    /** The command a session is running and the index of its next step. */
    private class Progress(var command: String? = null, var step: Int = 0)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val sessions = ConcurrentHashMap<String, Progress>()
    private val gson = GsonBuilder().serializeNulls().create()

    /** The statuses that sessions/{id}/stop received, in order. */
    val statuses = CopyOnWriteArrayList<String>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/sessions/") { exchange ->
            try {
                answer(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().decodeToString()
        val request = if (body.isBlank()) JsonObject() else JsonParser.parseString(body).asJsonObject
        val path = exchange.requestURI.path.removePrefix("/sessions/").split("/")
        if (path == listOf("create")) {
            if (request.get("api_key")?.asString.isNullOrEmpty()) {
                return reply(exchange, 401, message("api_key is missing or empty"))
            }
            val id = UUID.randomUUID().toString()
            sessions[id] = Progress()
            return reply(exchange, 200, JsonObject().apply { addProperty("sessionId", id) })
        }
        val progress = sessions[path[0]]
        if (path.size != 2 || progress == null) {
            return reply(exchange, 404, message("no such session or call: ${exchange.requestURI.path}"))
        }
        when (path[1]) {
            "execute" -> reply(exchange, 200, execute(progress, request.get("command")?.asString ?: ""))
            "assert" -> reply(exchange, 200, results(request, "assertions") { image, text -> assertPixel(image, text) })
            "extract" -> reply(exchange, 200, results(request, "extractions") { image, text -> extract(image, text) })
            "stop" -> {
                statuses.add(request.get("status")?.asString)
                sessions.remove(path[0])
                reply(exchange, 200, JsonObject())
            }
            else -> reply(exchange, 404, message("no such call: ${path[1]}"))
        }
    }

    private fun execute(progress: Progress, command: String): JsonObject {
        val steps = command.split(";").map { it.trim() }.filter { it.isNotEmpty() }
        if (progress.command != command) {
            progress.command = command
            progress.step = 0
        }
        val step = steps.getOrNull(progress.step) ?: ""
        val group = actionsFor(step) ?: run {
            progress.command = null
            return executeResponse("failed", null, "Cannot read step '$step' of command '$command'")
        }
        progress.step++
        val status = if (progress.step < steps.size) "inProgress" else "success"
        if (status == "success") progress.command = null
        val deviceCommand = JsonObject().apply {
            addProperty("type", "action")
            addProperty("id", UUID.randomUUID().toString())
            add("data", JsonObject().apply { add("actions", JsonArray().apply { add(group) }) })
        }
        return executeResponse(status, deviceCommand, step)
    }

    private fun executeResponse(status: String, command: JsonObject?, gptCommand: String) = JsonObject().apply {
        addProperty("status", status)
        add("commands", JsonArray().apply { command?.let { add(it) } })
        add("gptCommands", JsonArray().apply { add(gptCommand) })
    }

    /** The WebDriver action group of one step, or null when the step can't be read. */
    private fun actionsFor(step: String): JsonObject? {
        val words = step.split(Regex("\\s+"))
        if (words[0] == "type" && words.size > 1) {
            val keys = step.substringAfter(' ').trim().flatMap { listOf(item("keyDown", "$it"), item("keyUp", "$it")) }
            return group("key", keys + pause(100))
        }
        val numbers = words.drop(1).map { it.toIntOrNull() ?: return null }
        return group("pointer", when {
            words[0] == "tap" && numbers.size == 2 -> listOf(
                move(numbers[0], numbers[1]), item("pointerDown"), pause(100), item("pointerUp")
            )
            words[0] == "swipe" && numbers.size == 4 -> listOf(
                move(numbers[0], numbers[1]), item("pointerDown"), pause(100),
                move(numbers[2], numbers[3]), item("pointerUp")
            )
            else -> return null
        })
    }

    private fun group(type: String, actions: List<JsonObject>) = JsonObject().apply {
        addProperty("type", type)
        addProperty("id", if (type == "key") "keyboard" else "finger1")
        if (type == "pointer") add("parameters", JsonObject().apply { addProperty("pointerType", "touch") })
        add("actions", JsonArray().apply { actions.forEach { add(it) } })
    }

    private fun item(type: String, value: String? = null) = JsonObject().apply {
        addProperty("type", type)
        value?.let { addProperty("value", it) }
    }

    private fun move(x: Int, y: Int) = item("pointerMove").apply {
        addProperty("x", x)
        addProperty("y", y)
        addProperty("origin", "viewport")
    }

    private fun pause(millis: Long) = item("pause").apply { addProperty("duration", millis) }

    /** Answers each text of the list [key] of the request from its screenshot. */
    private fun results(request: JsonObject, key: String, answer: (BufferedImage?, String) -> Any?) = JsonObject().apply {
        val image = request.get("base64_screenshot")?.asString?.let {
            ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(it)))
        }
        add("results", JsonObject().apply {
            request.getAsJsonArray(key)?.forEach { add(it.asString, gson.toJsonTree(answer(image, it.asString))) }
        })
    }

    private fun assertPixel(image: BufferedImage?, text: String): Boolean {
        val match = Regex("pixel (\\d+) (\\d+) is (#[0-9A-Fa-f]{6})").matchEntire(text.trim()) ?: return false
        val (x, y, colour) = match.destructured
        return pixel(image, x.toInt(), y.toInt()).equals(colour, ignoreCase = true)
    }

    private fun extract(image: BufferedImage?, text: String): String? {
        if (text.trim() == "screen size") return image?.let { "${it.width}x${it.height}" }
        val match = Regex("pixel (\\d+) (\\d+)").matchEntire(text.trim()) ?: return null
        return pixel(image, match.groupValues[1].toInt(), match.groupValues[2].toInt())
    }

    private fun pixel(image: BufferedImage?, x: Int, y: Int): String? =
        if (image == null || x >= image.width || y >= image.height) null
        else "#%06X".format(image.getRGB(x, y) and 0xFFFFFF)

    private fun message(text: String) = JsonObject().apply { addProperty("message", text) }

    private fun reply(exchange: HttpExchange, code: Int, json: JsonObject) {
        val bytes = gson.toJson(json).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
