package com.dorvolin.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Палитра Voice Transcriber — «спокойная, редакционная».
 */
object VTPalette {
    /**
     * VTTheme also paints the status bar with this colour.
     */
    val bg        = Color(0xFFFBFAF7)   // фон экрана (тёплый near-white)
    val bgElev    = Color(0xFFFFFFFF)   // поверхности поднятые (карточки)
    val bgSunken  = Color(0xFFF4F2EE)   // вдавленное (плашки)
    val bgHover   = Color(0xFFF0EDE7)

    /**
     * Alpha 0x12 = 18/255 ≈ 0.07 and 0x1F = 31/255 ≈ 0.12 over a dark brown, so lines tint
     * whatever surface lies beneath.
     */
    val line      = Color(0x12140E08)   // 0.07
    val lineStrong = Color(0x1F140E08)  // 0.12

    val ink       = Color(0xFF15110D)   // основной текст
    val ink2      = Color(0xFF44403B)
    val ink3      = Color(0xFF7C766E)
    val ink4      = Color(0xFFA8A29A)

    val accent      = Color(0xFFD97757) // терракотовый — основной акцент
    val accentSoft  = Color(0xFFFBEFE7)
    val accentInk   = Color(0xFF8C3F22) // текст на плашке accentSoft

    val good   = Color(0xFF1F8A5B)
    val warn   = Color(0xFFC28A2E)
    val danger = Color(0xFFB33A2A)
}
