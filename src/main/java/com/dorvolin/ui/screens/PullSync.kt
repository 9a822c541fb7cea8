package com.dorvolin.ui.screens

import android.content.Context
import android.widget.Toast
import com.dorvolin.sync.SyncClient

internal suspend fun pullSync(context: Context) {
    // The count shown is whatever pull() returns; Toast needs a Looper thread.
    val n = SyncClient(context).pull()
    Toast.makeText(context, "Синхронизировано: $n заметок", Toast.LENGTH_SHORT).show()
}
