/*
 * Compose building blocks for the phone screens: large tap tiles, selectable state buttons, an
 * audio-route selector, a dialing keypad, a contact avatar and self-shrinking text. Each one reads
 * LocalColors, LocalTypo and LocalPalette, and the `tiles` flag switches its look between filled
 * rounded tiles and outlined boxes. Taps call the `rememberTick` feedback first and then the
 * caller's handler. BigButton and StateButton draw their labels through FittedT, which uses
 * fittedSize to pick the largest font that fits the width.
 */
package com.syvefen.readersphone.phone

import android.graphics.BitmapFactory
import android.net.Uri
import android.telecom.CallAudioState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.syvefen.readersphone.R
import com.syvefen.readersphone.ui.LocalColors
import com.syvefen.readersphone.ui.LocalPalette
import com.syvefen.readersphone.ui.LocalTypo
import com.syvefen.readersphone.ui.T
import com.syvefen.readersphone.ui.noRippleClickable
import com.syvefen.readersphone.ui.onColor
import com.syvefen.readersphone.ui.rememberTick
import com.syvefen.readersphone.ui.tileCorner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fixed colors, not taken from the palette or from LocalColors.
 */
val CallGreen = Color(0xFF1B7A3A)
val CallRed = Color(0xFFC62828)

/**
 * Corners are rounded only when tiles are on. The clip comes before the background so the fill
 * follows the rounded shape.
 */
@Composable
fun Modifier.tileColor(color: Color): Modifier {
    val c = LocalColors.current
    val base = if (c.tiles) clip(RoundedCornerShape(tileCorner)) else this
    return base.background(color)
}

@Composable
fun BigButton(text: String, color: Color, modifier: Modifier = Modifier, height: Dp = 88.dp, onClick: () -> Unit) {
    val tick = rememberTick(); val t = LocalTypo.current
    // Padding comes after the clickable, so the whole tile takes taps, padding included. heightIn
    // sets a minimum height, so a two-line label can make the tile taller than `height`.
    Box(
        modifier.fillMaxWidth().heightIn(min = height).tileColor(color)
            .noRippleClickable { tick(); onClick() }.padding(10.dp),
        contentAlignment = Alignment.Center,
    ) { FittedT(text, max = t.tile, min = t.small * 0.8f, color = onColor(color), align = TextAlign.Center, maxLines = 2, weight = FontWeight.SemiBold) }
}

/** A selectable tile. Selected = [selectedColor] or the accent; without tiles a filled button keeps its tint plus a thick outline. */
@Composable
fun StateButton(title: String, subtitle: String?, selected: Boolean, modifier: Modifier = Modifier, height: Dp = 88.dp, selectedColor: Color? = null, color: Color? = null, onClick: () -> Unit) {
    val c = LocalColors.current; val t = LocalTypo.current; val tick = rememberTick(); val p = LocalPalette.current
    // The first match wins: selected, then an explicit color, then the theme tile. Null means no
    // fill, only an outline. For example, unselected with no color and tiles off gives null, so
    // the tile is outlined with fg text.
    val fill = when {
        selected -> selectedColor ?: p.accent
        color != null -> color
        c.tiles -> c.tile
        else -> null
    }
    // An accent fill takes the palette's paired onAccent. The theme's own tile color takes fg. Any
    // other fill gets its contrast color from onColor. With no fill the text is c.fg.
    val text = fill?.let { if (it == p.accent) p.onAccent else if (c.tiles) { if (it == c.tile) c.fg else onColor(it) } else onColor(it) } ?: c.fg
    // Without tiles, a filled button keeps its fill and also gets a 3dp outline. In that mode
    // tileColor does not clip, so the outline is square.
    val base = if (fill != null) Modifier.tileColor(fill).then(if (c.tiles) Modifier else Modifier.border(3.dp, c.fg)) else Modifier.border(3.dp, c.fg)
    Column(
        modifier.heightIn(min = height).then(base).noRippleClickable { tick(); onClick() }.padding(10.dp),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        FittedT(title, max = t.title, min = t.small * 0.8f, color = text, align = TextAlign.Center, maxLines = 2, weight = t.weight)
        // The subtitle is not fitted. It stays at title size on a single line.
        if (subtitle != null) T(subtitle, fontSize = t.title, color = text, textAlign = TextAlign.Center, maxLines = 1, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun RouteRow(routes: List<Int>, selectedRoute: Int, modifier: Modifier = Modifier, onRoute: (Int) -> Unit) {
    val c = LocalColors.current; val t = LocalTypo.current; val tick = rememberTick()
    Row(modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
        // The label keeps its natural width, and the route boxes split the rest of the row equally
        // by weight.
        T(stringResource(R.string.call_sound), fontSize = t.small, color = c.dim, maxLines = 1)
        routes.forEach { route ->
            val selected = route == selectedRoute
            // The selected route is filled with c.accent. An unselected route uses the theme tile,
            // or only a 2dp outline when tiles are off.
            val fill = if (selected) c.accent else if (c.tiles) c.tile else null
            Box(
                Modifier.weight(1f).heightIn(min = 48.dp).then(if (fill != null) Modifier.tileColor(fill) else Modifier.border(2.dp, c.fg))
                    .noRippleClickable { tick(); onRoute(route) }
                    .padding(horizontal = 6.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) { T(stringResource(routeName(route)), fontSize = t.small, color = if (selected) c.onAccent else c.fg, textAlign = TextAlign.Center, maxLines = 1) }
        }
    }
}

/**
 * Maps a CallAudioState route constant to its label. Any value not listed, ROUTE_EARPIECE
 * included, shows the earpiece label.
 */
fun routeName(route: Int) = when (route) {
    CallAudioState.ROUTE_SPEAKER -> R.string.call_speaker
    CallAudioState.ROUTE_BLUETOOTH -> R.string.call_route_bluetooth
    CallAudioState.ROUTE_WIRED_HEADSET -> R.string.call_route_headset
    else -> R.string.call_route_earpiece
}

/** The 0-9, * and # keypad in a 3×4 grid filling whatever height it is given; a long press on 0 enters +. */
@Composable
fun Keypad(modifier: Modifier = Modifier, onKeyPressed: (Char) -> Unit) {
    val t = LocalTypo.current; val tick = rememberTick(); val c = LocalColors.current; val ink = c.fg
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        // Each string is one row and each of its characters is one key. Weight 1f on each row
        // splits the given height into four equal rows.
        listOf("123", "456", "789", "*0#").forEach { keys ->
            Row(Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                keys.forEach { key ->
                    val source = remember { MutableInteractionSource() }
                    val pressed by source.collectIsPressedAsState()
                    // Press feedback exists only in tile mode. Outlined keys do not change when
                    // pressed.
                    val base = if (c.tiles) Modifier.clip(RoundedCornerShape(tileCorner)).background(if (pressed) c.press else c.tile) else Modifier.border(3.dp, c.fg)
                    // Only '0' has a long-click handler, and it sends '+' instead of '0'. Every
                    // key sends its own character on a tap.
                    Box(
                        Modifier.weight(1f).fillMaxHeight().then(base).combinedClickable(source, null, onLongClick = if (key == '0') { { tick(); onKeyPressed('+') } } else null) { tick(); onKeyPressed(key) },
                        contentAlignment = Alignment.Center,
                    ) {
                        T(key.toString(), fontSize = t.header, color = ink, textAlign = TextAlign.Center, maxLines = 1, lineHeight = 1f)
                        // Draws a small "+" hint in the same Box, anchored to the bottom of the 0
                        // key, below the digit.
                        if (key == '0') T("+", Modifier.align(Alignment.BottomCenter).padding(bottom = 2.dp), fontSize = t.small, color = ink.copy(alpha = 0.8f), maxLines = 1)
                    }
                }
            }
        }
    }
}

/** Contact photo if available, otherwise the initial (or a call icon) on the accent or on [color]. */
@Composable
fun Face(name: String, photo: String, size: Dp, modifier: Modifier = Modifier, color: Color? = null) {
    val ctx = LocalContext.current
    // Keyed on `photo`, so the load restarts when the URI changes. It starts as null, so the
    // fallback shows until decoding on the IO dispatcher finishes.
    val bmp = produceState<ImageBitmap?>(null, photo) {
        value = if (photo.isBlank()) null else withContext(Dispatchers.IO) {
            runCatching {
                // A null stream, a thrown error or a failed decode all end as null through
                // runCatching and getOrNull, and the fallback is shown. `use` closes the stream.
                ctx.contentResolver.openInputStream(Uri.parse(photo))?.use { BitmapFactory.decodeStream(it) }?.asImageBitmap()
            }.getOrNull()
        }
    }.value
    if (bmp != null) Image(bmp, null, modifier.size(size), contentScale = ContentScale.Crop)
    else {
        // An override color gets its text color from onColor. The default accent uses the
        // palette's paired onAccent.
        val colorOverridden = color != null
        val tint = color ?: LocalPalette.current.accent
        val onTint = if (colorOverridden) onColor(tint) else LocalPalette.current.onAccent
        Box(modifier.size(size).background(tint), Alignment.Center) {
            // Takes the first letter after trimming. "  42 Bob" gives 'B'. A name with no letters,
            // such as a bare number, shows the call icon instead.
            val initial = name.trim().firstOrNull { it.isLetter() }
            // The initial scales with the avatar by size/160, clamped to 0.5..1.6. At 80dp it is
            // 0.5 × big. At 40dp it is 0.25, clamped to 0.5. At 320dp it is 2, clamped to 1.6.
            if (initial != null) T(initial.toString().uppercase(), fontSize = LocalTypo.current.big * (size.value / 160f).coerceIn(0.5f, 1.6f), color = onTint, textAlign = TextAlign.Center, maxLines = 1)
            else Image(painterResource(R.drawable.ic_call), null, Modifier.size(size * 0.45f), colorFilter = ColorFilter.tint(onTint))
        }
    }
}

/**
 * Text that shrinks its font from [max] in steps only until it fits the width of
 * its box, but never below [min] — so short words can use the whole tile while
 * long ones shrink just enough to fit on one line. [max]/[min] are literal sizes
 * (from [LocalTypo]). When [whole] is false only the longest word decides the
 * size, so the word wraps whole instead of breaking mid-letter.
 */
@Composable
fun FittedT(
    text: String,
    modifier: Modifier = Modifier,
    max: TextUnit,
    min: TextUnit,
    whole: Boolean = false,
    color: Color = LocalColors.current.fg,
    align: TextAlign = LocalTypo.current.textAlign,
    maxLines: Int = 1,
    weight: FontWeight = LocalTypo.current.weight,
) {
    val t = LocalTypo.current
    val measurer = rememberTextMeasurer()
    BoxWithConstraints(modifier) {
        // Pixels, the same unit as the measured text width, so the two can be compared directly.
        val width = constraints.maxWidth
        // "Longest" means the most characters, not the widest when drawn. On a tie the first such
        // word wins. With `whole`, the full text is measured on one line.
        val probe = if (whole) text else text.split(' ').maxByOrNull { it.length } ?: text
        val style = TextStyle(fontWeight = weight, fontFamily = t.family)
        // The test lambda is rebuilt only when the style, measurer, probe or width changes.
        val needed = remember(style, measurer, probe, width) {
            { size: TextUnit -> measurer.measure(probe, style.copy(fontSize = size), softWrap = false, maxLines = 1).size.width <= width }
        }
        val size = fittedSize(max, min, needed)
        // fillMaxWidth so a right/center-aligned label lines up its right / center
        // edge across rows.
        T(text, Modifier.fillMaxWidth(), fontSize = size, color = color, textAlign = align, maxLines = maxLines, fontWeight = weight)
    }
}

/** Largest size from [max] down in 6% steps that [fits], or [min] once the steps reach it. */
fun fittedSize(max: TextUnit, min: TextUnit, fits: (TextUnit) -> Boolean): TextUnit {
    // Example with max 20 and min 12: it tests 20, 18.8, 17.67, 16.61, 15.62, 14.68, 13.8, 12.97
    // and 12.19. The next step, 11.46, is not above min, so the loop ends and returns 12 untested.
    // When max ≤ min, min is returned at once. Only the raw values are compared, so both sizes are
    // assumed to share a unit.
    var size = max
    while (size.value > min.value) {
        if (fits(size)) return size
        size = size * 0.94f
    }
    // Min is returned even when it does not fit. The text then lays out under T's maxLines.
    return min
}
