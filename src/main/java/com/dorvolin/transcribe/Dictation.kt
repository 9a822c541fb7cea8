package com.dorvolin.transcribe

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.dorvolin.data.Note
import com.dorvolin.data.NotesDatabase
import com.dorvolin.data.SettingsRepository
import com.dorvolin.sync.SyncClient
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Records the microphone (16 kHz mono PCM16) and turns the recording into a saved note: the record
 * button in the app and the floating button both go through here.
 */
class Dictation(context: Context) {
    private val ctx = context.applicationContext
    private var record: AudioRecord? = null
    private var reader: Thread? = null
    private var pcm = ByteArrayOutputStream()
    @Volatile private var running = false

    /** Starts recording until stopAndSave or cancel; the caller has checked RECORD_AUDIO. */
    @SuppressLint("MissingPermission")
    fun start() {
        cancel()
        val min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val rec = AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, maxOf(min, RATE / 5))
        if (rec.state != AudioRecord.STATE_INITIALIZED) { rec.release(); error("Микрофон недоступен") }
        val out = ByteArrayOutputStream()
        rec.startRecording()
        running = true
        record = rec
        pcm = out
        reader = Thread {
            val buf = ByteArray(RATE / 5)
            while (running) {
                val n = rec.read(buf, 0, buf.size)
                if (n > 0) out.write(buf, 0, n) else if (n < 0) break
            }
        }.apply { start() }
    }

    /** Stops the recorder and returns the PCM recorded so far. */
    private fun stop(): ByteArray {
        running = false
        reader?.join()
        reader = null
        record?.let { it.stop(); it.release() }
        record = null
        return pcm.toByteArray()
    }

    /** Ends a running recording and drops it. */
    fun cancel() { if (record != null) stop() }

    /**
     * Stops recording, transcribes the WAV with the stored key, model and language, saves the text
     * as a new note and, while sync is connected, pushes it. Failures are thrown with their message.
     */
    suspend fun stopAndSave(): Note = withContext(Dispatchers.IO) {
        val wav = wav(stop())
        val s = SettingsRepository(ctx).flow.first()
        val text = GroqClient(s.apiKey, s.model, s.language).transcribe(wav)
        val note = Note(text = text, createdAt = System.currentTimeMillis(), status = "PENDING",
            channels = "toast", source = "voice")
        val saved = note.copy(id = NotesDatabase.get(ctx).noteDao().insert(note))
        SyncClient(ctx).pushNew(saved)
        saved
    }

    companion object {
        const val RATE = 16000

        /** PCM16 mono at RATE wrapped in a RIFF/WAVE header. */
        fun wav(pcm: ByteArray): ByteArray = ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(RATE).putInt(RATE * 2)
            .putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(pcm.size).put(pcm)
            .array()
    }
}
