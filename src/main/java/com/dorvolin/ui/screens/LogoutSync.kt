/*
 * Logs out through a new SyncClient, on whatever dispatcher calls it.
 */
package com.dorvolin.ui.screens

import android.content.Context
import com.dorvolin.sync.SyncClient

internal suspend fun logoutSync(context: Context) = SyncClient(context).logout()
