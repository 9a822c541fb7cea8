package com.dorvolin.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Палитра Voice Transcriber — «спокойная, редакционная».
 */
object VTPalette {
    /**
     * VTTheme also paints the status bar with this colour.
     */
    val Bg        = Color(0xFFFBFAF7)   // фон экрана (тёплый near-white)
    val BgElev    = Color(0xFFFFFFFF)   // поверхности поднятые (карточки)
    val BgSunken  = Color(0xFFF4F2EE)   // вдавленное (плашки)
    val BgHover   = Color(0xFFF0EDE7)

    /**
     * Alpha 0x12 = 18/255 ≈ 0.07 and 0x1F = 31/255 ≈ 0.12 over a dark brown, so lines tint
     * whatever surface lies beneath.
     */
    val Line      = Color(0x12140E08)   // 0.07
    val LineStrong = Color(0x1F140E08)  // 0.12

    val Ink       = Color(0xFF15110D)   // основной текст
    val Ink2      = Color(0xFF44403B)
    val Ink3      = Color(0xFF7C766E)
    val Ink4      = Color(0xFFA8A29A)

    val Accent      = Color(0xFFD97757) // терракотовый — основной акцент
    val AccentSoft  = Color(0xFFFBEFE7)
    val AccentInk   = Color(0xFF8C3F22) // текст на плашке AccentSoft

    val Good   = Color(0xFF1F8A5B)
    val Warn   = Color(0xFFC28A2E)
    val Danger = Color(0xFFB33A2A)
}
