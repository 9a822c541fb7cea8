package com.dorvolin.ui.screens

import android.content.Context
import android.widget.Toast
import com.dorvolin.sync.SyncClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loginSync(context: Context, emailInput: String) {
    val sync = SyncClient(context)
    // Surrounding spaces are dropped before login.
    val email = emailInput.trim()
    // The login request blocks, so it runs on the IO pool.
    val ok = withContext(Dispatchers.IO) { sync.login(email) }
    // Failure only shows a toast, nothing is thrown; Toast needs a Looper thread: the main one.
    withContext(Dispatchers.Main) {
        Toast.makeText(
            context,
            if (ok) "Подключено. Заметки синхронизируются автоматически." else "Не удалось войти",
            Toast.LENGTH_LONG
        ).show()
    }
}
