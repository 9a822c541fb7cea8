package com.dorvolin.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

/** The app's preferences file; SettingsRepository reads and writes it. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore("settings")

/** The stored settings, with the defaults that SettingsRepository falls back to. */
data class Settings(
    val apiKey: String = "",
    val model: String = "whisper-large-v3-turbo",
    val language: String = "ru",
    val defaultTime: String = "11:00",
    val overlayEnabled: Boolean = false,
    val syncUrl: String = "https://sync.example",
    val syncToken: String = "",
    val syncEmail: String = "",
    val syncLast: String = "",
)

object SettingsKeys {
    val API_KEY = stringPreferencesKey("api_key")
    val MODEL = stringPreferencesKey("model")
    val LANG = stringPreferencesKey("language")
    val DEFAULT_TIME = stringPreferencesKey("default_time")
    val OVERLAY_ENABLED = booleanPreferencesKey("overlay_enabled")
    val SYNC_URL = stringPreferencesKey("sync_url")
    val SYNC_TOKEN = stringPreferencesKey("sync_token")
    val SYNC_EMAIL = stringPreferencesKey("sync_email")
    val SYNC_LAST = stringPreferencesKey("sync_last")
}
