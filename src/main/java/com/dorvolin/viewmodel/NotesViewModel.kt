package com.dorvolin.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorvolin.data.Note
import com.dorvolin.data.NotesDatabase
import com.dorvolin.sync.SyncClient
import com.dorvolin.transcribe.Dictation
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** The notes feed (Room, newest first) with its filter and search, and the dictation state. */
class NotesViewModel(app: Application) : AndroidViewModel(app) {
    private val all = NotesDatabase.get(app).noteDao().all()
    private val dictation = Dictation(app)

    private val _filter = MutableStateFlow(NotesFilter.ALL)
    val filter: StateFlow<NotesFilter> = _filter.asStateFlow()
    private val _search = MutableStateFlow("")
    val search: StateFlow<String> = _search.asStateFlow()
    private val _recState = MutableStateFlow(RecState.IDLE)
    val recState: StateFlow<RecState> = _recState.asStateFlow()
    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    /** Notes that pass the filter and whose text or tags contain the search text. */
    val notes: StateFlow<List<Note>> = combine(all, _filter, _search) { list, f, q ->
        list.filter { passes(it, f) && (q.isBlank() || it.text.contains(q, true) || it.tags.contains(q, true)) }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** How many notes pass each filter, the search aside. */
    val counts: StateFlow<Map<NotesFilter, Int>> = all.map { list ->
        NotesFilter.entries.associateWith { f -> list.count { passes(it, f) } }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    init {
        // Automatic sync: pull remote notes at start while connected (pull does nothing otherwise).
        viewModelScope.launch(Dispatchers.IO) { SyncClient(app).pull() }
    }

    fun setFilter(f: NotesFilter) { _filter.value = f }
    fun setSearch(q: String) { _search.value = q }

    fun startRecording() {
        _lastError.value = null
        try {
            dictation.start()
            _recState.value = RecState.RECORDING
        } catch (t: Throwable) { fail(t) }
    }

    fun stopRecordingAndTranscribe() {
        _recState.value = RecState.TRANSCRIBING
        viewModelScope.launch {
            try {
                dictation.stopAndSave()
                _recState.value = RecState.IDLE
            } catch (t: Throwable) { fail(t) }
        }
    }

    private fun fail(t: Throwable) {
        _lastError.value = t.message ?: t.toString()
        _recState.value = RecState.ERROR
    }

    override fun onCleared() = dictation.cancel()

    private fun passes(n: Note, f: NotesFilter): Boolean = when (f) {
        NotesFilter.ALL -> true
        NotesFilter.TODAY -> isToday(n.createdAt) || n.remindAt?.let(::isToday) == true
        NotesFilter.REMINDERS -> n.remindAt != null
        NotesFilter.OVERDUE -> n.status == "OVERDUE"
        NotesFilter.IDEAS -> n.status == "IDEA"
        NotesFilter.DONE -> n.status == "DONE"
    }

}

/** Whether ms falls on today's date in the device's time zone; the feed's filter and its reminder pill share it. */
fun isToday(ms: Long): Boolean {
    val now = Calendar.getInstance()
    val c = Calendar.getInstance().apply { timeInMillis = ms }
    return c.get(Calendar.YEAR) == now.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
}
