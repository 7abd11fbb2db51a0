/*
 * One theme's colours as ARGB longs. The plain DARK and LIGHT palettes give only their four main
 * tones; the others add their tile tones and turn tiles on.
 */
package com.syvefen.readersphone.data

/** A palette for [mode]: page, ink, accent and its ink, then tile, second tile and pressed tile. */
data class ThemePalette(
    val mode: ThemeMode,
    val bg: Long,
    val fg: Long,
    val accent: Long,
    val onAccent: Long,
    val tile: Long = bg,
    val tile2: Long = bg,
    val press: Long = bg,
    val tiles: Boolean = false,
)
