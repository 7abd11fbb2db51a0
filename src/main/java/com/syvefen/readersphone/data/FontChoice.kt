/*
 * Three typeface choices; Prefs stores the name and falls back to SANS.
 */
package com.syvefen.readersphone.data

enum class FontChoice { SANS, SERIF, MONO }
