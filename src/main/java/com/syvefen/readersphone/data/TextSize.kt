/*
 * Three reading text sizes; Prefs falls back to MEDIUM when unset.
 */
package com.syvefen.readersphone.data

enum class TextSize { SMALL, MEDIUM, LARGE }
