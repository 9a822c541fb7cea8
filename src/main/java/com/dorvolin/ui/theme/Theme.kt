/*
 * Builds the app's Material 3 theme from a fixed light color scheme mapped from VTPalette and the
 * default type scale. VTTheme wraps its content in MaterialTheme, so every composable inside reads
 * these colors. Outside preview mode it also tints the status bar to the screen background and
 * sets dark status bar icons.
 */
package com.dorvolin.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Only this light scheme exists, and VTTheme never checks for dark mode. Raised surfaces map to
 * bgElev and variants to bgSunken.
 */
private val LightColors = lightColorScheme(
    primary = VTPalette.accent,
    onPrimary = Color.White,
    primaryContainer = VTPalette.accentSoft,
    onPrimaryContainer = VTPalette.accentInk,
    secondary = VTPalette.ink,
    onSecondary = Color.White,
    background = VTPalette.bg,
    onBackground = VTPalette.ink,
    surface = VTPalette.bgElev,
    onSurface = VTPalette.ink,
    surfaceVariant = VTPalette.bgSunken,
    onSurfaceVariant = VTPalette.ink2,
    error = VTPalette.danger,
    onError = Color.White,
    outline = VTPalette.lineStrong,
    outlineVariant = VTPalette.line,
)

/** Material 3 type scale as it comes. */
val VTTypography = Typography()

@Composable
fun VTTheme(content: @Composable () -> Unit) {
    val view = LocalView.current
    // isInEditMode is true in layout previews, which have no Activity window, so the window
    // changes are skipped.
    if (!view.isInEditMode) {
        SideEffect {
            try {
                // If the view's context is not an Activity, the effect returns without touching
                // the window.
                val win = (view.context as? Activity)?.window ?: return@SideEffect
                // The status bar matches the screen background so the two read as one surface.
                win.statusBarColor = VTPalette.bg.toArgb()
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
