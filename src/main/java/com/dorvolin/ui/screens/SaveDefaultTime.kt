/*
 * Passes the default time string to the repository as given, unvalidated.
 */
package com.dorvolin.ui.screens

import com.dorvolin.data.SettingsRepository

internal suspend fun saveDefaultTime(repo: SettingsRepository, v: String) = repo.setDefaultTime(v)
