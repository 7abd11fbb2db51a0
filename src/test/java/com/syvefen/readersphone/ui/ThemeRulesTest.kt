/*
 * Plain JVM tests of Palettes and the colour helpers. SYSTEM resolves to dark or light from the
 * system flag, and other modes pass through unchanged. next steps from SYSTEM and wraps past the
 * last mode without returning to SYSTEM, and an unknown name parses to SYSTEM. onColor picks white
 * or near-black ink, taking the one with more contrast when neither reaches 4.5:1.
 */
package com.syvefen.readersphone.ui

import androidx.compose.ui.graphics.Color
import com.syvefen.readersphone.data.Palettes
import com.syvefen.readersphone.data.ThemeMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ThemeRulesTest {
    @Test
    fun systemFollowsDayAndNight() {
        assertEquals(ThemeMode.DARK, Palettes.of(ThemeMode.SYSTEM, systemDark = true).mode)
        assertEquals(ThemeMode.LIGHT, Palettes.of(ThemeMode.SYSTEM, systemDark = false).mode)
        assertEquals(ThemeMode.SAUGE, Palettes.of(ThemeMode.SAUGE, systemDark = true).mode)
    }

    @Test
    fun nextStepsFromSystemAndWrapsWithoutSystem() {
        assertEquals(ThemeMode.DARK, Palettes.next(ThemeMode.SYSTEM))
        assertEquals(ThemeMode.LAVANDE, Palettes.next(ThemeMode.LIGHT))
        // NATURE is the last mode, and it wraps to DARK, not back to SYSTEM.
        assertEquals(ThemeMode.DARK, Palettes.next(ThemeMode.NATURE))
        assertEquals(ThemeMode.SYSTEM, Palettes.parse("no such theme"))
    }

    @Test
    fun onColorPicksLegibleInk() {
        // The dark green takes white ink and the pale pink takes the near-black ink.
        assertEquals(Color.White, onColor(Color(0xFF1B7A3A)))
        assertEquals(Color(0xFF141414), onColor(Color(0xFFFFF7F5)))
        // Neither ink reaches 4.5:1 on terracotta; the better one, the dark, wins.
        assertTrue(contrast(Color.White, Color(0xFFC25E38)) < 4.5f)
        assertEquals(Color(0xFF141414), onColor(Color(0xFFC25E38)))
    }
}
