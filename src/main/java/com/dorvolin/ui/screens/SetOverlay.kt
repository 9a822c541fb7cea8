/*
 * Switches the overlay setting on or off in the settings repository.
 */
package com.dorvolin.ui.screens

import com.dorvolin.data.SettingsRepository

internal suspend fun setOverlay(repo: SettingsRepository, on: Boolean) = repo.setOverlay(on)
