/*
 * Stand-in for the online speech-to-text API that GroqClient calls (an OpenAI-style
 * POST /openai/v1/audio/transcriptions). It recognises no speech: the plain-text transcript is
 * computed from the request (the WAV's length, the language and the model). Runs on 127.0.0.1;
 * point GroqClient at it with the system property "groq.url" = url.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import okhttp3.MultipartReader
import okio.buffer
import okio.source

class TranscriptionStub : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}/openai/v1/audio/transcriptions"

    init {
        server.createContext("/openai/v1/audio/transcriptions") { ex -> ex.use { handle(it) } }
        server.start()
    }

    private fun handle(ex: HttpExchange) {
        if (ex.requestMethod != "POST") return reply(ex, 405, "{\"error\":{\"message\":\"POST only\"}}")
        val key = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer").trim()
        // Any non-empty key is accepted here, whereas the public API rejects a key it does not
        // recognise with this 401.
        if (key.isEmpty()) return reply(ex, 401, "{\"error\":{\"message\":\"Invalid API Key\",\"code\":\"invalid_api_key\"}}")
        val boundary = ex.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "")
        if (boundary.isEmpty()) return reply(ex, 400, "{\"error\":{\"message\":\"multipart/form-data expected\"}}")
        val fields = mutableMapOf<String, ByteArray>()
        MultipartReader(ex.requestBody.source().buffer(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = part.headers["Content-Disposition"].orEmpty().substringAfter("name=\"", "").substringBefore('"')
                fields[name] = part.body.readByteArray()
            }
        }
        val model = fields["model"]?.decodeToString() ?: return reply(ex, 400, "{\"error\":{\"message\":\"model is required\"}}")
        val wav = fields["file"] ?: byteArrayOf()
        if (wav.size < 44 || wav.decodeToString(0, 4) != "RIFF" || wav.decodeToString(8, 12) != "WAVE")
            return reply(ex, 400, "{\"error\":{\"message\":\"file must be a RIFF/WAVE audio file\"}}")
        val byteRate = ByteBuffer.wrap(wav, 28, 4).order(ByteOrder.LITTLE_ENDIAN).int
        val seconds = if (byteRate > 0) (wav.size - 44).toDouble() / byteRate else 0.0
        val tags = listOfNotNull(fields["language"]?.decodeToString(), model).joinToString(", ")
        // The reply is always plain text whatever response_format the request carries; the public
        // API answers JSON unless another format is asked for.
        reply(ex, 200, String.format(Locale.US, "Запись %.1f с (%s)\n", seconds, tags), "text/plain")
    }

    private fun reply(ex: HttpExchange, code: Int, body: String, type: String = "application/json") {
        val bytes = body.toByteArray()
        ex.responseHeaders.set("Content-Type", "$type; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)
}
