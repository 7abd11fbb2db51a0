/*
 * Holds one fixed palette for each theme mode except SYSTEM and turns a mode into its palette. The
 * order of ALL matters: SYSTEM reads its first two entries, and next() cycles through the list in
 * that order, so reordering changes both.
 */
package com.syvefen.readersphone.data

/**
 * Les palettes de couleurs, une par mode de thème (SYSTEM se résout en
 * DARK ou LIGHT selon le mode jour/nuit du système).
 */
object Palettes {

    val ALL = listOf(
        ThemePalette(ThemeMode.DARK, 0xFF000000, 0xFFFFFFFF, 0xFFFFFFFF, 0xFF000000),
        ThemePalette(ThemeMode.LIGHT, 0xFFFFFFFF, 0xFF000000, 0xFF000000, 0xFFFFFFFF),
        ThemePalette(ThemeMode.LAVANDE, 0xFF1F1A2E, 0xFFF4EFFF, 0xFFB8A4FF,
            0xFF1F1A2E, 0xFF3B3352, 0xFF2B2540, 0xFF5A4F78, true),
        ThemePalette(ThemeMode.SAUGE, 0xFFD9E0D4, 0xFF1E2A21, 0xFF4C7A5B,
            0xFFFFFFFF, 0xFFF7F9F4, 0xFFB5C2B2, 0xFFB5C2B2, true),
        ThemePalette(ThemeMode.NORDIQUE, 0xFF2E3440, 0xFFECEFF4, 0xFF88C0D0,
            0xFF2E3440, 0xFF3B4252, 0xFF353B4A, 0xFF4C566A, true),
        ThemePalette(ThemeMode.TERRACOTTA, 0xFFE6D9CC, 0xFF2B211B, 0xFFC25E38,
            0xFFFFFFFF, 0xFFFCF7F1, 0xFFC8B6A5, 0xFFC8B6A5, true),
        ThemePalette(ThemeMode.COQUETTE, 0xFFF3D9DC, 0xFF4A1F2B, 0xFFD2455E,
            0xFFFFFFFF, 0xFFFFF7F5, 0xFFE7BFC6, 0xFFE7BFC6, true),
        ThemePalette(ThemeMode.MILITANTE, 0xFFF2EEE4, 0xFF121212, 0xFFE8412E,
            0xFFFFFFFF, 0xFFFFFFFF, 0xFFD8D3C6, 0xFFD8D3C6, true),
        ThemePalette(ThemeMode.TORRIDE, 0xFF1E0D13, 0xFFF8E9E6, 0xFFE02A50,
            0xFFFFF4F2, 0xFF561A2C, 0xFF34121D, 0xFF7A2A42, true),
        ThemePalette(ThemeMode.NATURE, 0xFF2B2A24, 0xFFF2EFE4, 0xFFD19A4E,
            0xFF2B2A24, 0xFF3A4733, 0xFF2F3A2B, 0xFF566650, true)
    )

    /**
     * Every mode other than SYSTEM has exactly one entry in ALL, so first() always finds a match
     * here.
     */
    fun of(mode: ThemeMode, systemDark: Boolean): ThemePalette = when (mode) {
        // Relies on ALL[0] being DARK and ALL[1] being LIGHT; a palette inserted ahead of them
        // would change what SYSTEM shows.
        ThemeMode.SYSTEM -> if (systemDark) ALL[0] else ALL[1]
        else -> ALL.first { it.mode == mode }
    }

    /** Mode suivant dans l'ordre de ALL, en boucle ; un mode absent de ALL (SYSTEM) donne le premier. */
    fun next(mode: ThemeMode): ThemeMode {
        // Gives -1 for SYSTEM, so SYSTEM steps to index 0 (DARK). From NATURE at index 9, (9 + 1)
        // % 10 also wraps to DARK, so cycling never returns to SYSTEM.
        val i = ALL.indexOfFirst { it.mode == mode }
        return ALL[(i + 1) % ALL.size].mode
    }

    /**
     * A null, unknown or misspelled name falls back to SYSTEM instead of throwing.
     */
    fun parse(name: String?): ThemeMode = try { ThemeMode.valueOf(name ?: "") }
    catch (_: Throwable) { ThemeMode.SYSTEM }
}
