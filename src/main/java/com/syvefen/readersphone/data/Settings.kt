/*
 * Immutable snapshot of all user settings. The defaults here match the fallbacks in Prefs.read(),
 * so keep both in step when changing either.
 */
package com.syvefen.readersphone.data

data class Settings(
    val theme: ThemeMode = ThemeMode.SYSTEM,
    val font: FontChoice = FontChoice.SANS,
    val textSize: TextSize = TextSize.MEDIUM,
    val align: Align = Align.LEFT,
    val haptics: Boolean = true,
    val recordCalls: Boolean = false,
    /** Clé du modèle choisi. */
    val modelKey: String = "normal",
    /** Langue choisie ("" = détecter). */
    val language: String = "",
    val directoryOn: Boolean = false,
    val directoryKey: String = ""
)
