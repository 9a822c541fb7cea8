/*
 * Exposes the app's settings, kept in a Preferences DataStore, as a Flow of Settings that fills
 * defaults for absent keys. Each setter below writes a single key.
 */
package com.dorvolin.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class SettingsRepository(private val ctx: Context) {
    /**
     * Every change to the stored preferences emits a complete Settings. A key that was never
     * written yields its default, such as an empty API key or overlay off, so collectors get no
     * nulls.
     */
    val flow: Flow<Settings> = ctx.dataStore.data.map { p ->
        Settings(
            apiKey = p[SettingsKeys.API_KEY] ?: "",
            model = p[SettingsKeys.MODEL] ?: "whisper-large-v3-turbo",
            language = p[SettingsKeys.LANG] ?: "ru",
            defaultTime = p[SettingsKeys.DEFAULT_TIME] ?: "11:00",
            overlayEnabled = p[SettingsKeys.OVERLAY_ENABLED] ?: false,
            syncUrl = p[SettingsKeys.SYNC_URL] ?: "https://sync.example",
            syncToken = p[SettingsKeys.SYNC_TOKEN] ?: "",
            syncEmail = p[SettingsKeys.SYNC_EMAIL] ?: "",
            syncLast = p[SettingsKeys.SYNC_LAST] ?: ""
        )
    }

    /**
     * Each setter runs its own edit transaction, so updating several settings makes several
     * separate writes, each triggering another emission of flow.
     */
    suspend fun setApiKey(v: String) { ctx.dataStore.edit { it[SettingsKeys.API_KEY] = v } }
    suspend fun setModel(v: String) { ctx.dataStore.edit { it[SettingsKeys.MODEL] = v } }
    suspend fun setLang(v: String) { ctx.dataStore.edit { it[SettingsKeys.LANG] = v } }
    suspend fun setDefaultTime(v: String) { ctx.dataStore.edit { it[SettingsKeys.DEFAULT_TIME] = v } }
    suspend fun setOverlay(v: Boolean) { ctx.dataStore.edit { it[SettingsKeys.OVERLAY_ENABLED] = v } }
    suspend fun setSyncUrl(v: String) { ctx.dataStore.edit { it[SettingsKeys.SYNC_URL] = v } }
    suspend fun setSyncToken(v: String) { ctx.dataStore.edit { it[SettingsKeys.SYNC_TOKEN] = v } }
    suspend fun setSyncEmail(v: String) { ctx.dataStore.edit { it[SettingsKeys.SYNC_EMAIL] = v } }
    suspend fun setSyncLast(v: String) { ctx.dataStore.edit { it[SettingsKeys.SYNC_LAST] = v } }
}
