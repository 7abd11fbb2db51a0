/*
 * Stand-in for the separate speech library (not rebuilt here): the languages offered in the
 * settings and the prompts handed to the engine before each piece of a recording.
 */
package com.syvefen.readers.speech.whisper

object Prompts {
    /** Languages offered after the device's own, as language codes. */
    private val OTHERS = listOf("en", "es", "fr", "de", "it", "pt", "nl", "pl", "ru", "tr", "ar", "hi", "zh", "ja")

    /** Punctuated text that sets the transcript's style, for the languages that have one. */
    private val STYLES = mapOf(
        "en" to "Hello, how are you? Fine, thank you.",
        "fr" to "Bonjour, comment allez-vous ? Bien, merci.",
        "de" to "Hallo, wie geht es Ihnen? Gut, danke.",
        "es" to "Hola, ¿cómo está? Bien, gracias.",
    )

    /** The most characters of earlier words handed on with a later piece. */
    private const val CONTEXT = 200

    /** The settings row's choices: "" (detect) first, then [lang] (the device's), then the others. */
    fun choices(lang: String): List<String> =
        (listOf("", lang) + OTHERS).filterIndexed { i, c -> i == 0 || c.isNotBlank() }.distinct()

    /** The prompt for a recording's first piece: [lang]'s style text, "" when it has none. */
    fun style(lang: String?): String = STYLES[lang].orEmpty()

    /** The prompt for a later piece: the style text, then the end of [lastWords] so the text runs on. */
    fun forPiece(lang: String?, lastWords: String): String =
        (style(lang) + " " + lastWords.trim().takeLast(CONTEXT)).trim()
}
