/*
 * Posts WAV audio as a multipart form to a transcription endpoint and returns the transcript text.
 * The form fields go in this order: model, an optional language, response_format set to text, then
 * the file. The call runs synchronously, and any non-success status throws with the response body
 * in the message.
 */
package com.dorvolin.transcribe

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class GroqClient(private val apiKey: String, private val model: String = "whisper-large-v3-turbo",
                 private val language: String? = "ru") {
    private val client = OkHttpClient()
    fun transcribe(wav: ByteArray): String {
        val b = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("model", model)
        // Null, blank or "auto" language sends no language field at all.
        if (!language.isNullOrBlank() && language != "auto") b.addFormDataPart("language", language)
        val body = b.addFormDataPart("response_format", "text")
            .addFormDataPart("file", "audio.wav",
                wav.toRequestBody("audio/wav".toMediaType())).build()
        // The endpoint comes from the groq.url system property when it is set, and falls back to
        // the fixed URL otherwise.
        val req = Request.Builder()
            .url(System.getProperty("groq.url", "https://api.groq.com/openai/v1/audio/transcriptions"))
            .header("Authorization", "Bearer $apiKey").post(body).build()
        // execute() blocks the calling thread, and use closes the response on every exit.
        client.newCall(req).execute().use { resp ->
            val txt = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) error("Groq ${resp.code}: $txt")
            return txt.trim()
        }
    }
}
