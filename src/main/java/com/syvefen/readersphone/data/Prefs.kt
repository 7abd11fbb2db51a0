/*
 * Exposes the stored settings as a StateFlow and writes each change back to a private preferences
 * file. Setters only edit the file. The flow updates through the change listener, which re-reads
 * every key, so callers should observe settings rather than expect a setter to hand back the new
 * state.
 */
package com.syvefen.readersphone.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class Prefs(context: Context) {

    /**
     * All keys below live in this one private file.
     */
    private val sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    /**
     * Must stay below sp: property initialisers run in declaration order, and read() needs sp to
     * be set already.
     */
    private val _settings = MutableStateFlow(read())
    val settings: StateFlow<Settings> = _settings

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly. A lambda
     * passed inline could be collected, and the flow would stop updating.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        _settings.value = read()
    }

    init {
        sp.registerOnSharedPreferenceChangeListener(listener)
    }

    /**
     * Each enum is stored by name. A missing or unrecognised name falls back to the same default
     * that Settings uses, so a stale stored value cannot crash the read.
     */
    private fun read(): Settings = Settings(
        theme = sp.getString(K_THEME, null)?.let { runCatching { ThemeMode.valueOf(it) }.getOrNull() } ?: ThemeMode.SYSTEM,
        font = sp.getString(K_FONT, null)?.let { runCatching { FontChoice.valueOf(it) }.getOrNull() } ?: FontChoice.SANS,
        textSize = sp.getString(K_SIZE, null)?.let { runCatching { TextSize.valueOf(it) }.getOrNull() } ?: TextSize.MEDIUM,
        align = sp.getString(K_ALIGN, null)?.let { runCatching { Align.valueOf(it) }.getOrNull() } ?: Align.LEFT,
        haptics = sp.getBoolean(K_HAPTICS, true),
        recordCalls = sp.getBoolean(K_RECORD, false),
        modelKey = sp.getString(K_MODEL, null) ?: "normal",
        // "auto" → "" (voir spokenLanguage).
        language = spokenLanguage(sp.getString(K_LANGUAGE, null)),
        directoryOn = sp.getBoolean(K_DIRECTORY, false),
        directoryKey = sp.getString(K_DIRECTORY_KEY, null) ?: ""
    )

    /** Valeur d'énum nommée [name], ou [default] si absente ou inconnue. */
    private inline fun <reified E : Enum<E>> enumOr(name: String?, default: E): E =
        name?.let { runCatching { enumValueOf<E>(it) }.getOrNull() } ?: default

    fun setTheme(mode: ThemeMode) = sp.edit().putString(K_THEME, mode.name).apply()
    /**
     * Steps on from the current flow value; from SYSTEM the next theme is DARK.
     */
    fun nextTheme() = setTheme(Palettes.next(settings.value.theme))
    fun setFont(font: FontChoice) = sp.edit().putString(K_FONT, font.name).apply()
    fun setTextSize(size: TextSize) = sp.edit().putString(K_SIZE, size.name).apply()
    fun setAlign(align: Align) = sp.edit().putString(K_ALIGN, align.name).apply()
    fun setHaptics(v: Boolean) = sp.edit().putBoolean(K_HAPTICS, v).apply()
    fun setRecordCalls(v: Boolean) = sp.edit().putBoolean(K_RECORD, v).apply()
    fun setModelKey(v: String) = sp.edit().putString(K_MODEL, v).apply()
    /**
     * Stored as given; read() turns null or "auto" into the detect value through spokenLanguage.
     */
    fun setLanguage(v: String) = sp.edit().putString(K_LANGUAGE, v).apply()
    fun setDirectoryOn(v: Boolean) = sp.edit().putBoolean(K_DIRECTORY, v).apply()
    /**
     * Trimmed on write, so a pasted key with surrounding spaces is stored without them.
     */
    fun setDirectoryKey(v: String) = sp.edit().putString(K_DIRECTORY_KEY, v.trim()).apply()

    companion object {
        private const val K_THEME = "theme_mode"
        private const val K_FONT = "font"
        private const val K_SIZE = "text_size"
        private const val K_ALIGN = "align"
        private const val K_HAPTICS = "haptics"
        private const val K_RECORD = "record_calls"
        private const val K_MODEL = "model"
        private const val K_LANGUAGE = "language"
        private const val K_DIRECTORY = "directory_on"
        private const val K_DIRECTORY_KEY = "directory_key"

        /** Valeur stockée → langue : null ou "auto" deviennent "" ;
         *  les autres valeurs passent telles quelles. */
        fun spokenLanguage(stored: String?): String =
            if (stored == null || stored == "auto") "" else stored
    }
}
