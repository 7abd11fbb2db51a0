/*
 * Builds the reader's Compose theme from the user's Settings. ReaderTheme resolves the palette
 * against the system dark mode, maps font, weight and text size, and publishes colors, typography
 * and haptics through composition locals. Composables below read those locals, as tileTextStyle
 * does with LocalTypo and LocalColors. The defaults on each local apply only when no ReaderTheme
 * encloses the reader. The contrast helpers compute WCAG relative luminance so that tile ink is
 * picked for legibility.
 */
package com.syvefen.readersphone.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syvefen.readersphone.data.Align
import com.syvefen.readersphone.data.FontChoice
import com.syvefen.readersphone.data.Palettes
import com.syvefen.readersphone.data.Settings
import com.syvefen.readersphone.data.TextSize

val LocalColors = compositionLocalOf { ReaderColors(Color.Black, Color.White) }

/** The active palette's four tones (bg, fg, accent, onAccent). */
val LocalPalette = compositionLocalOf { Palette(Color.Black, Color.White) }
/**
 * Fallback typography matches the SANS choice at MEDIUM size: Light weight at 32sp.
 */
val LocalTypo = compositionLocalOf {
    ReaderTypography(FontFamily.SansSerif, FontWeight.Light, 32.sp, true)
}

/** Device haptics honor the user's preference (provided by ReaderTheme); on by
 *  default outside a ReaderTheme. */
val LocalHaptics = compositionLocalOf { true }

/** Horizontal screen padding; 24dp by default. */
val LocalPadH = compositionLocalOf { 24.dp }

/** Height cap for the tile rows, or null when there is none. */
val LocalTileHeight = compositionLocalOf<Dp?> { null }

/** The current horizontal padding from [LocalPadH]. */
val rowPadH: Dp
    @Composable get() = LocalPadH.current

/** sRGB channel value linearized for the WCAG luminance formula. */
private fun Color.channel(v: Float) =
    if (v <= 0.03928f) v / 12.92f else Math.pow(((v + 0.055f) / 1.055f).toDouble(), 2.4f.toDouble()).toFloat()

/**
 * Weighted sum of the linearized channels, giving 0 for black and 1 for white.
 */
fun Color.relativeLuminance(): Float =
    0.2126f * channel(red) + 0.7152f * channel(green) + 0.0722f * channel(blue)

/**
 * Argument order doesn't matter; the result runs from 1 for equal luminance up to 21 for black
 * against white (1.05 / 0.05).
 */
fun contrast(a: Color, b: Color): Float {
    val la = a.relativeLuminance()
    val lb = b.relativeLuminance()
    return (maxOf(la, lb) + 0.05f) / (minOf(la, lb) + 0.05f)
}

/**
 * White ink when it meets WCAG AA (4.5:1) against the fill or reads at least
 * as well as the near-black ink; otherwise the near-black ink.
 */
fun onColor(c: Color): Color {
    val light = Color.White
    val dark = Color(0xFF141414)
    // Example: a fill of luminance 0.2 gives white 1.05 / 0.25 = 4.2, short of 4.5, while the
    // near-black ink (luminance about 0.007) gives 0.25 / 0.057 ≈ 4.4, so the dark ink wins.
    return if (contrast(light, c) >= 4.5f) light
           else if (contrast(light, c) >= contrast(dark, c)) light else dark
}

/** Tile colors whose readable ink is always legible. */
fun tileColors(c: Color): ReaderColors = ReaderColors(bg = c, fg = onColor(c))

@Composable
fun ReaderTheme(settings: Settings, content: @Composable () -> Unit) {
    // Auto (system) is resolved here at the theme root, so every composable
    // below reads a concrete Dark/Light.
    val dark = isSystemInDarkTheme()
    val pal = Palettes.of(settings.theme, dark)
    val colors = ReaderColors(
        bg = Color(pal.bg), fg = Color(pal.fg),
        accent = Color(pal.accent), onAccent = Color(pal.onAccent),
        tile = Color(pal.tile), tile2 = Color(pal.tile2), press = Color(pal.press),
        tiles = pal.tiles,
    )
    val family: FontFamily = when (settings.font) {
        FontChoice.SERIF -> FontFamily.Serif
        FontChoice.SANS -> FontFamily.SansSerif
        FontChoice.MONO -> FontFamily.Monospace
    }
    // Only sans gets the Light weight; serif and mono stay Normal.
    val weight = if (settings.font == FontChoice.SANS) FontWeight.Light else FontWeight.Normal
    val tileSize = when (settings.textSize) {
        TextSize.SMALL -> 28.sp
        TextSize.MEDIUM -> 32.sp
        TextSize.LARGE -> 36.sp
    }
    val typo = ReaderTypography(
        family = family,
        weight = weight,
        tile = tileSize,
        leftAlign = settings.align == Align.LEFT,
    )

    // LocalPalette repeats the four main tones of colors, so both locals always agree. LocalPadH
    // and LocalTileHeight are not provided here, so they keep their defaults or any outer value.
    CompositionLocalProvider(
        LocalColors provides colors,
        LocalPalette provides Palette(colors.bg, colors.fg, colors.accent, colors.onAccent),
        LocalTypo provides typo,
        LocalHaptics provides settings.haptics,
        content = content,
    )
}

/** The tile title style, with a 1.25 line height. */
@Composable
fun tileTextStyle(): TextStyle {
    val t = LocalTypo.current
    val c = LocalColors.current
    // At MEDIUM size, 32sp text gets a 40sp line height.
    return TextStyle(
        color = c.fg, fontSize = t.tile, fontWeight = t.weight,
        fontFamily = t.family, textAlign = t.textAlign, lineHeight = t.tile * 1.25f,
    )
}

/** The resolved colours of the theme; [dim] is the ink for secondary text. */
data class ReaderColors(
    val bg: Color,
    val fg: Color,
    val accent: Color = fg,
    val onAccent: Color = bg,
    val tile: Color = bg,
    val tile2: Color = bg,
    val press: Color = bg,
    val tiles: Boolean = false,
) {
    val dim: Color get() = fg.copy(alpha = 0.7f)
    val isDark: Boolean get() = bg.relativeLuminance() < 0.5f
}

/** The palette's four main tones. */
data class Palette(val bg: Color, val fg: Color, val accent: Color = fg, val onAccent: Color = bg)

/** Font, weight and sizes, all scaled from the tile size; [leftAlign] picks start or centre. */
data class ReaderTypography(val family: FontFamily, val weight: FontWeight, val tile: TextUnit, val leftAlign: Boolean) {
    val title: TextUnit get() = tile * 0.75f
    val header: TextUnit get() = tile * 1.25f
    val nav: TextUnit get() = tile * 0.875f
    val small: TextUnit get() = tile * 0.6f
    val big: TextUnit get() = tile * 2f
    val textAlign: TextAlign get() = if (leftAlign) TextAlign.Start else TextAlign.Center
}
