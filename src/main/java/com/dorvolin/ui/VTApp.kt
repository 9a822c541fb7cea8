/*
 * Builds the app's root Compose screen: a scaffold whose bottom bar switches between four tabs and
 * toggles voice recording, plus a snackbar for messages. Recording state and errors come from the
 * view model as collected state. The record button reads that state to decide whether to start,
 * stop and transcribe, or ignore the tap. Starting needs the microphone permission, which is
 * checked first and requested through an activity-result launcher when missing.
 */
package com.dorvolin.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.dorvolin.ui.components.BottomBar
import com.dorvolin.ui.components.NavTab
import com.dorvolin.ui.screens.CalendarScreen
import com.dorvolin.ui.screens.IdeasScreen
import com.dorvolin.ui.screens.MoreScreen
import com.dorvolin.ui.screens.NotesScreen
import com.dorvolin.ui.theme.VTPalette
import com.dorvolin.viewmodel.NotesViewModel
import com.dorvolin.viewmodel.RecState
import kotlinx.coroutines.launch

@Composable
fun VTApp(vm: NotesViewModel) {
    // The selected tab is held with remember and starts at NOTES, so it resets whenever this
    // composition is recreated.
    var tab      by remember { mutableStateOf(NavTab.NOTES) }
    val recState by vm.recState.collectAsState()
    val lastError by vm.lastError.collectAsState()

    val snackbarState = remember { SnackbarHostState() }
    val scope         = rememberCoroutineScope()
    val ctx           = LocalContext.current

    // Показываем ошибки в снэкбаре
    LaunchedEffect(lastError) {
        // The effect is keyed on the error value, so it reruns only when that value changes. The
        // same message emitted twice in a row shows one snackbar, and null shows nothing.
        lastError?.let { msg ->
            scope.launch { snackbarState.showSnackbar(msg) }
        }
    }

    // Launcher для запроса разрешения микрофона
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            // This callback runs only after the system permission dialog, so recording starts here
            // only on a grant made at request time.
            vm.startRecording()
        } else {
            scope.launch {
                snackbarState.showSnackbar("Нужно разрешение на микрофон")
            }
        }
    }

    fun toggleRecord() {
        when (recState) {
            // ERROR is handled like IDLE, so after a failure the next tap retries recording.
            RecState.IDLE, RecState.ERROR -> {
                val hasPermission = ContextCompat.checkSelfPermission(
                    ctx, Manifest.permission.RECORD_AUDIO
                ) == PackageManager.PERMISSION_GRANTED
                // With permission already granted, recording starts at once. Otherwise the
                // launcher callback decides.
                if (hasPermission) vm.startRecording()
                else permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            }
            RecState.RECORDING    -> vm.stopRecordingAndTranscribe()
            RecState.TRANSCRIBING -> { /* блокируем пока идёт запрос */ }
        }
    }

    val bg = VTPalette.bg

    // Zero content insets mean the inner padding comes only from the bottom bar and snackbar, not
    // from system bars.
    Scaffold(
        bottomBar = {
            BottomBar(
                current  = tab,
                onChange = { tab = it },
                recording = recState == RecState.RECORDING,
                onToggleRecord = ::toggleRecord,
            )
        },
        snackbarHost = { SnackbarHost(snackbarState) },
        containerColor = bg,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Box(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .background(bg),
            contentAlignment = Alignment.TopStart,
        ) {
            // MoreScreen is the only tab screen not given the view model.
            when (tab) {
                NavTab.NOTES    -> NotesScreen(vm)
                NavTab.IDEAS    -> IdeasScreen(vm)
                NavTab.CALENDAR -> CalendarScreen(vm)
                NavTab.MORE     -> MoreScreen()
            }
        }
    }
}
