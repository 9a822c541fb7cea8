/*
 * Renders a scrollable settings form and writes each edit straight back through
 * SettingsRepository. SettingsScreen collects the repository's flow as state and reads every
 * stored value from it. Text fields keep a local draft that replaces the stored value once the
 * user types, and each change launches a save in the screen's coroutine scope. The overlay switch
 * saves its new state, then starts or stops OverlayService, or opens the system overlay-permission
 * page when drawing over other apps is not allowed. The sync section only reads the stored email
 * and token, and its sign-in, pull and sign-out actions go through small suspend wrappers.
 */
package com.dorvolin.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvolin.data.Settings
import com.dorvolin.data.SettingsRepository
import com.dorvolin.overlay.OverlayService
import com.dorvolin.ui.theme.VTPalette
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen() {
    val ctx = LocalContext.current
    // remember keeps one repository for as long as this screen stays in composition, instead of
    // building a new one on every recomposition.
    val repo = remember { SettingsRepository(ctx) }
    // Until the repository's first emission, s holds Settings() defaults, so the fields and the
    // switch briefly show those default values.
    val s by repo.flow.collectAsState(initial = Settings())
    // This scope is cancelled when the screen leaves composition, so any save or sync call still
    // running at that moment is cancelled with it.
    val scope = rememberCoroutineScope()
    // Key visibility is local UI state and resets to hidden when this screen leaves composition.
    // So does what was typed into a field: it is shown instead of the stored value, which DataStore
    // echoes back later and which may lag behind the latest keystroke.
    var showKey by remember { mutableStateOf(false) }

    // verticalScroll comes before padding, so the padding belongs to the scrolled content rather
    // than forming a fixed frame around it.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "Настройки",
            color = VTPalette.ink,
            style = MaterialTheme.typography.displayLarge.copy(fontSize = 30.sp, fontWeight = FontWeight.Bold),
        )
        Spacer(Modifier.height(20.dp))
        SectionHeader("РАСПОЗНАВАНИЕ ГОЛОСА (GROQ)")
        FieldLabel("API ключ")
        // null means not yet edited, so the field shows s.apiKey until the first keystroke. After
        // that the draft is shown and every change launches its own save: typing "gsk" launches
        // three saves, for "g", "gs" and "gsk".
        var apiKey by remember { mutableStateOf<String?>(null) }
        // secret is the inverse of showKey, so the key is masked until the user taps the toggle
        // row below.
        TextInput(
            value = apiKey ?: s.apiKey,
            onChange = { apiKey = it; scope.launch { saveApiKey(repo, it) } },
            placeholder = "gsk_...",
            secret = !showKey,
        )
        Row(
            Modifier
                .padding(top = 4.dp)
                .clickable { showKey = !showKey },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                if (showKey) "Скрыть ключ" else "Показать ключ",
                color = VTPalette.accentInk,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Text(
            "Получи бесплатный ключ на console.groq.com/keys " +
            "(требует Google или GitHub аккаунт).",
            modifier = Modifier.padding(top = 6.dp),
            color = VTPalette.ink3,
            style = MaterialTheme.typography.bodySmall,
        )

        Spacer(Modifier.height(14.dp))
        FieldLabel("Модель")
        // The model field uses the same draft pattern as the key: the value stays null until
        // edited and then overrides s.model in the field.
        var model by remember { mutableStateOf<String?>(null) }
        TextInput(
            value = model ?: s.model,
            onChange = { model = it; scope.launch { saveModel(repo, it) } },
            placeholder = "whisper-large-v3-turbo",
            secret = false,
        )
        Text(
            "whisper-large-v3-turbo — быстрая, whisper-large-v3 — чуть точнее.",
            modifier = Modifier.padding(top = 6.dp),
            color = VTPalette.ink3,
            style = MaterialTheme.typography.bodySmall,
        )

        Spacer(Modifier.height(14.dp))
        FieldLabel("Язык распознавания")
        // The language field uses the same pattern, and this screen passes the text to
        // saveLanguage as typed, with no check against the placeholder's examples.
        var language by remember { mutableStateOf<String?>(null) }
        TextInput(
            value = language ?: s.language,
            onChange = { language = it; scope.launch { saveLanguage(repo, it) } },
            placeholder = "ru, en, auto",
            secret = false,
        )

        Spacer(Modifier.height(24.dp))
        SectionHeader("ЗАМЕТКИ")
        FieldLabel("Время по умолчанию для напоминания")
        // The reminder time is handed to saveDefaultTime as raw text, with no parsing or
        // validation on this screen.
        var defaultTime by remember { mutableStateOf<String?>(null) }
        TextInput(
            value = defaultTime ?: s.defaultTime,
            onChange = { defaultTime = it; scope.launch { saveDefaultTime(repo, it) } },
            placeholder = "11:00",
            secret = false,
        )

        Spacer(Modifier.height(24.dp))
        SectionHeader("ПЛАВАЮЩАЯ КНОПКА")
        Row(
            Modifier
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("Кнопка поверх всех приложений", color = VTPalette.ink, style = MaterialTheme.typography.bodyLarge)
                Text(
                    "Доступ к транскрибатору из любого приложения",
                    color = VTPalette.ink3,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // checked follows the stored s.overlayEnabled rather than local state, so the switch
            // moves only once the repository emits the saved value.
            Switch(
                checked = s.overlayEnabled,
                onCheckedChange = { on ->
                    scope.launch { setOverlay(repo, on) }
                    val svc = Intent(ctx, OverlayService::class.java)
                    if (on) {
                        // Without overlay permission the service is not started here, and the user
                        // is sent to the permission page for this package instead. The setting
                        // saved above is already on, so this screen starts the service only when
                        // the switch is toggled on again after permission is granted.
                        if (android.provider.Settings.canDrawOverlays(ctx)) {
                            ctx.startForegroundService(svc)
                        } else {
                            // FLAG_ACTIVITY_NEW_TASK lets this start succeed even when ctx is not
                            // an Activity context.
                            ctx.startActivity(
                                Intent(
                                    android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:${ctx.packageName}"),
                                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                        }
                    } else {
                        // Turning the switch off stops the service with the same Intent, and
                        // stopService simply returns false when the service is not running.
                        ctx.stopService(svc)
                    }
                },
            )
        }
        Text(
            "Android 8+: появится круглая кнопка с микрофоном. " +
            "Тап = запись и сохранение в заметки. " +
            "Удержание = диктовка в текущее поле ввода (требует Accessibility, скоро).",
            modifier = Modifier.padding(top = 4.dp),
            color = VTPalette.ink3,
            style = MaterialTheme.typography.bodySmall,
        )

        Spacer(Modifier.height(24.dp))
        SectionHeader("СИНХРОНИЗАЦИЯ (notesync.example)")
        FieldLabel("Email")
        // The draft email is keyed on the stored syncEmail, so it resets to the saved value
        // whenever that value changes. Typing here is never persisted by this screen; it is only
        // passed to the sign-in action.
        var emailInput by remember(s.syncEmail) { mutableStateOf(s.syncEmail) }
        TextInput(
            value = emailInput,
            onChange = { emailInput = it },
            placeholder = "you@example.com",
            secret = false,
        )
        // The status depends only on a non-blank stored syncToken, and it names the stored
        // syncEmail rather than the text currently in the field.
        Text(
            if (s.syncToken.isNotBlank()) "● Подключено как ${s.syncEmail}"
            else "○ Не подключено",
            modifier = Modifier.padding(top = 8.dp, bottom = 8.dp),
            color = if (s.syncToken.isNotBlank()) VTPalette.good else VTPalette.ink3,
            style = MaterialTheme.typography.bodyMedium,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Button(
                onClick = {
                    if (emailInput.contains("@")) {
                        scope.launch {
                            // Sign in through loginSync
                            signInSync(ctx, emailInput)
                        }
                    }
                },
                colors = ButtonDefaults.buttonColors(containerColor = VTPalette.accent),
            ) { SignInButtonLabel() }
            // The sync and sign-out buttons appear only while a non-blank token is stored, and
            // they do not read the email field.
            if (s.syncToken.isNotBlank()) {
                OutlinedButton(onClick = { scope.launch { syncNow(ctx) } }) { SyncNowButtonLabel() }
                OutlinedButton(onClick = { scope.launch { signOutSync(ctx) } }) { SignOutButtonLabel() }
            }
        }
        Spacer(Modifier.height(40.dp))
    }
}

/**
 * Small caps-style label that starts each settings group, in the muted ink3 colour.
 */
@Composable
private fun SectionHeader(text: String) {
    Text(
        text,
        modifier = Modifier.padding(bottom = 8.dp),
        color = VTPalette.ink3,
        style = MaterialTheme.typography.labelSmall,
    )
}

/**
 * Medium-weight caption placed directly above a text field.
 */
@Composable
private fun FieldLabel(text: String) {
    Text(
        text,
        modifier = Modifier.padding(bottom = 4.dp),
        color = VTPalette.ink,
        style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
    )
}

/**
 * A bare BasicTextField on a rounded, sunken background, with a placeholder drawn only while value
 * is empty. It is fully controlled: it shows value and reports edits through onChange, so typed
 * text appears only if the caller stores it and passes it back.
 */
@Composable
private fun TextInput(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String = "",
    secret: Boolean = false,
) {
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(VTPalette.bgSunken)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The placeholder and the field share the Box's top-start corner, so the hint sits under
        // the cursor and disappears with the first character.
        if (value.isEmpty()) {
            Text(placeholder, color = VTPalette.ink3, style = MaterialTheme.typography.bodyLarge)
        }
        // PasswordVisualTransformation masks only what is drawn, so onChange still receives the
        // real text. singleLine keeps the field to one line.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = VTPalette.ink, fontSize = 16.sp),
            keyboardOptions = KeyboardOptions(),
            singleLine = true,
            visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
            cursorBrush = SolidColor(VTPalette.accent),
        )
    }
}

// ---- Sync actions ----
private suspend fun signInSync(ctx: Context, email: String) {
    // Each sync action builds a fresh SyncClient from ctx, so no client instance is shared
    // between calls.
    loginSync(ctx, email)
}
/**
 * Forwards to pullSync. Like the other wrappers it only passes ctx along, so the caller's scope
 * decides when the work is cancelled.
 */
private suspend fun syncNow(ctx: Context) {
    pullSync(ctx)
}
/**
 * Forwards to logoutSync. Whether the status line and extra buttons go away depends on the
 * syncToken the repository flow emits afterwards.
 */
private suspend fun signOutSync(ctx: Context) {
    logoutSync(ctx)
}

/**
 * The button labels are separate composables, so each button's content lambda stays a single call.
 */
@Composable
private fun SignInButtonLabel() = Text("Войти")

@Composable
private fun SyncNowButtonLabel() = Text("Синхронизировать")

@Composable
private fun SignOutButtonLabel() = Text("Выйти")
