/*
 * Stores the given API key through the settings repository, unchanged.
 */
package com.dorvolin.ui.screens

import com.dorvolin.data.SettingsRepository

internal suspend fun saveApiKey(repo: SettingsRepository, v: String) = repo.setApiKey(v)
