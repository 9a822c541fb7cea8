package com.dorvolin.ui.screens

import android.content.Context
import android.widget.Toast
import com.dorvolin.sync.SyncClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pullSync(context: Context) {
    // The count shown is whatever pull() returns; Toast needs a Looper thread: the main one.
    val n = withContext(Dispatchers.IO) { SyncClient(context).pull() }
    withContext(Dispatchers.Main) { Toast.makeText(context, "Синхронизировано: $n заметок", Toast.LENGTH_SHORT).show() }
}
