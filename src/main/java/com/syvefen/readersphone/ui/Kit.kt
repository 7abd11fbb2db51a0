/*
 * The app's small screen kit: text in the reader's typography, spacing and rules, the full-screen
 * page, a title bar, tappable text rows and a text menu, plus the tap helpers the tiles use. Every
 * piece reads LocalColors and LocalTypo, so it follows the theme ReaderTheme provides.
 */
package com.syvefen.readersphone.ui

import android.view.HapticFeedbackConstants
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

/** Corner radius of tiles and cards. */
val tileCorner = 14.dp

/** Text in the reader's font; [lineHeight] is a multiple of the font size. */
@Composable
fun T(
    text: String,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = LocalTypo.current.tile,
    color: Color = LocalColors.current.fg,
    textAlign: TextAlign = LocalTypo.current.textAlign,
    maxLines: Int = Int.MAX_VALUE,
    fontWeight: FontWeight = LocalTypo.current.weight,
    lineHeight: Float = 1.2f,
    textDecoration: TextDecoration? = null,
) {
    BasicText(
        text, modifier,
        style = TextStyle(
            color = color, fontSize = fontSize, fontWeight = fontWeight, fontFamily = LocalTypo.current.family,
            textAlign = textAlign, lineHeight = fontSize * lineHeight, textDecoration = textDecoration,
        ),
        overflow = TextOverflow.Ellipsis, maxLines = maxLines,
    )
}

/** Secondary text: small and dimmed. */
@Composable
fun Small(text: String, modifier: Modifier = Modifier, maxLines: Int = Int.MAX_VALUE, textAlign: TextAlign = LocalTypo.current.textAlign) =
    T(text, modifier, fontSize = LocalTypo.current.small, color = LocalColors.current.dim, textAlign = textAlign, maxLines = maxLines)

@Composable
fun VSpace(height: Dp) = Spacer(Modifier.height(height))

/** A thin line across the page. */
@Composable
fun Rule(modifier: Modifier = Modifier) =
    Box(modifier.fillMaxWidth().padding(vertical = 6.dp).height(1.dp).background(LocalColors.current.dim))

/** The full-screen surface in the theme's background; later children layer over earlier ones. */
@Composable
fun Page(content: @Composable BoxScope.() -> Unit) =
    Box(Modifier.fillMaxSize().background(LocalColors.current.bg), content = content)

/** The title bar: back arrow and title, and a menu opener on the right when [menu] is given. */
@Composable
fun ScreenTitle(title: String, onBack: () -> Unit, menuLabel: String? = null, menu: (() -> Unit)? = null) {
    val t = LocalTypo.current
    val tick = rememberTick()
    Row(
        Modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.statusBars).padding(horizontal = rowPadH, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        T("\u2190 $title", Modifier.weight(1f).noRippleClickable { tick(); onBack() }, fontSize = t.header, maxLines = 1, textAlign = TextAlign.Start)
        if (menu != null) T(menuLabel ?: "\u2026", Modifier.noRippleClickable { tick(); menu() }.padding(start = 16.dp), fontSize = t.header, maxLines = 1)
    }
}

/**
 * A tappable row: [text] at size [title], with an optional dimmed [subtitle] below. [accent]
 * draws the text in the accent colour, [isLink] underlines it.
 */
@Composable
fun TextRow(
    text: String,
    title: TextUnit = LocalTypo.current.title,
    maxTitle: Int = 2,
    subtitle: String? = null,
    maxSubtitle: Int = 3,
    accent: Boolean = false,
    isLink: Boolean = false,
    onClick: () -> Unit,
) {
    val c = LocalColors.current
    val tick = rememberTick()
    Column(Modifier.fillMaxWidth().noRippleClickable { tick(); onClick() }.padding(horizontal = rowPadH, vertical = 10.dp)) {
        T(text, fontSize = title, color = if (accent) c.accent else c.fg, maxLines = maxTitle,
            textDecoration = if (isLink) TextDecoration.Underline else null)
        if (subtitle != null) Small(subtitle, maxLines = maxSubtitle)
    }
}

/** One entry of a [TextMenu]. */
data class MenuItem(val label: String, val onClick: () -> Unit)

/** A menu of text rows over the screen; choosing one dismisses the menu, then runs it. */
@Composable
fun TextMenu(title: String?, items: List<MenuItem>, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().background(LocalColors.current.bg).border(2.dp, LocalColors.current.fg).padding(vertical = 8.dp)) {
            if (title != null) T(title, Modifier.padding(horizontal = rowPadH, vertical = 8.dp), fontSize = LocalTypo.current.nav)
            items.forEach { item -> TextRow(item.label) { onDismiss(); item.onClick() } }
        }
    }
}

/** A click with no ripple. */
fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier = clickable(null, null, onClick = onClick)

/** Tap feedback: a short haptic tick, unless the haptics setting is off. */
@Composable
fun rememberTick(): () -> Unit {
    val view = LocalView.current
    val on = LocalHaptics.current
    return remember(view, on) { { if (on) view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY) } }
}

/** A card in the theme: a rounded second-tile fill with tiles on, an outline without. */
@Composable
fun tileCard(modifier: Modifier): Modifier {
    val c = LocalColors.current
    val inset = modifier.padding(horizontal = rowPadH, vertical = 4.dp)
    return if (c.tiles) inset.clip(RoundedCornerShape(tileCorner)).background(c.tile2) else inset.border(2.dp, c.fg)
}
