package com.dorvolin.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * This scheme is light only. VTTheme always applies it, whatever the system dark mode setting.
 */
private val LightColors = lightColorScheme(
    primary = VTPalette.Accent,
    onPrimary = Color.White,
    primaryContainer = VTPalette.AccentSoft,
    onPrimaryContainer = VTPalette.AccentInk,
    secondary = VTPalette.Ink,
    onSecondary = Color.White,
    background = VTPalette.Bg,
    onBackground = VTPalette.Ink,
    surface = VTPalette.BgElev,
    onSurface = VTPalette.Ink,
    surfaceVariant = VTPalette.BgSunken,
    onSurfaceVariant = VTPalette.Ink2,
    error = VTPalette.Danger,
    onError = Color.White,
    outline = VTPalette.LineStrong,
    outlineVariant = VTPalette.Line,
)

@Composable
fun VTTheme(content: @Composable () -> Unit) {
    val view = LocalView.current
    // Edit mode (layout preview) has no real activity window, so the status bar setup is skipped
    // there.
    if (!view.isInEditMode) {
        SideEffect {
            try {
                // The context may not be an Activity. Then there is no window and the status bar
                // is left unchanged.
                val win = (view.context as? Activity)?.window ?: return@SideEffect
                // The bar takes the screen background colour. Because that colour is light, the
                // icons are switched to dark below.
                win.statusBarColor = VTPalette.Bg.toArgb()
                // Тёмные значки на светлом фоне строки состояния.
                WindowCompat.getInsetsController(win, view).isAppearanceLightStatusBars = true
            } catch (_: Throwable) {
                // мелочь цвета строки состояния не должна ронять приложение
            }
        }
    }

    MaterialTheme(
        colorScheme = LightColors,
        typography = VTTypography,
        content = content,
    )
}
