/*
 * Enumerates the four tabs: notes, ideas, calendar and more.
 */
package com.dorvolin.ui.components

enum class NavTab { NOTES, IDEAS, CALENDAR, MORE }
